/*
 * Keeps a stack of 4x4 float matrices for android.opengl.Matrix. matrix is always the top entry,
 * and every transform edits it in place. pushMatrix duplicates the top so later changes can be
 * undone with popMatrix.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.opengl.Matrix;

import java.util.ArrayList;

public class SLMatrix extends SLObject {
  protected ArrayList<float []>	matrixStack;
  
  protected float[]		matrix;
  
  
  public SLMatrix() {
    initStack();
  }
  
  // 初期化
  private void initStack(){
    // カレント用を用意する。
    matrixStack = new ArrayList<float[]>();
    matrixStack.clear();
    matrix = new float[16];
    matrixStack.add(matrix);
    
    Matrix.setIdentityM(matrix, 0);
    init();
  }

  public final void translate(float x, float y, float z){
    Matrix.translateM(matrix, 0, x, y, z);
  }

  /**
   * The first argument goes to rotateM as the angle in degrees, and the other three as the axis.
   */
  public final void rotate(float x, float y, float z, float w){
    Matrix.rotateM(matrix, 0, x, y, z, w);
  }
  /**
   * frustumM here and orthoM below overwrite the current matrix instead of multiplying into it.
   */
  public final void frustum(float left, float right, float bottom, float top, float near, float far){
    Matrix.frustumM(matrix, 0, left, right, bottom, top, near, far);
  }
  public final void init(){
    Matrix.setIdentityM(matrix, 0);
  }

  public final void scale(float x, float y, float z){
    Matrix.scaleM(matrix, 0, x, y, z);

  }
  public final void ortho(float left, float right, float bottom, float top, float near, float far){
    Matrix.orthoM(matrix, 0, left, right, bottom, top, near, far);
  }

  public void pushMatrix() {
    // 次の行列を用意する。
    float[]		nextMatrix = new float[16];
    System.arraycopy(matrix, 0, nextMatrix, 0, 16);
    matrix = nextMatrix;
    matrixStack.add(matrix);
  }
  public void popMatrix() {
    // 行列スタックの破棄（最低一つは保持する。）
    if(matrixStack.size() > 1) {
      matrixStack.remove(matrixStack.size() -1);
      matrix = matrixStack.get(matrixStack.size() - 1);
    }
  }
  
  /**
   * Returns the live top array, so changes made through it affect later drawing state.
   */
  public float[] getMatrix(){ 
    return matrix;
  }
}
