/*
 * Holds a camera's position, target and projection values, with defaults of near 1, far 100 and
 * field of view 40. init and getTarget return new SLVec3 objects built from the stored vectors,
 * while the setters change single coordinates of the stored vectors in place.
 */
package com.valvirio.android_googleplay.dq3_gp;

public class SLCamera extends SLObject{
	
	public SLCamera(){
		resetFields();
	}
	
	private void resetFields() {
		nearPlane = 1.0f;
		farPlane = 100.0f;
		fieldOfView = 40.0f;
	}
	

	public SLVec3 init() {
		return new SLVec3(position);
	}
	
	public void setPositionX(float f) {
		position.x = f;
	}
	
	public SLVec3 getTarget() {
		return new SLVec3(target);
	}

	public void setPositionY(float f) {
		position.y = f;
	}
	
	public float getFieldOfView() {
		return fieldOfView;
	}
	
	public void setPositionZ(float f) {
		position.z = f;
	}
	
	public void setTargetX(float f) {
		target.x = f;
	}

	public void setNearPlane(float f) {
		nearPlane = f;
	}
	
	public void setFieldOfView(float f) {
		fieldOfView = f;
	}
	
	private SLVec3 position = new SLVec3();
	private SLVec3 target   = new SLVec3();
	private float nearPlane;
	private float farPlane;
	private float fieldOfView;

}
