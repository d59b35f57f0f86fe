/*
 * Holds a camera's field of view, near and far clip planes (40, 1 and 100 by default) and its
 * position and target vectors. The getters return newly constructed SLVec3 objects built from the
 * stored vectors, not the stored objects themselves.
 */
package com.valvirio.android_googleplay.dq1_gp;

import com.valvirio.android_googleplay.dq2_gp.SLVec3;

class SLCamera extends SLObject {
	private float		fieldOfView;
	private float		nearPlane;
	private float		farPlane;
	private SLVec3	position = new SLVec3();
	private SLVec3	target = new SLVec3();
	
	public SLCamera() {
		resetDefaults();
	}
	private void resetDefaults() {
		this.nearPlane = 1.0f;
		this.farPlane = 100.0f;
		this.fieldOfView = 40.0f;
	}
	public SLVec3 getPosition() {
		return new SLVec3(position);
	}
	public SLVec3 getTarget() {
		return new SLVec3(target);
	}
	public float getFieldOfView() {
		return fieldOfView;
	}
}
