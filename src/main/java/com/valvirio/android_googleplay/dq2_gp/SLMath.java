/*
 * Static float and vector helpers for degree and radian angles, 2D vectors and mapping box corners
 * through an android.graphics.Matrix. Conversions use 3.141592 as pi, so results differ slightly
 * from Math.toRadians.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.graphics.Matrix;

public final class SLMath {
  /**
   * Argument order is min, max, then the value to clamp.
   */
  public final static float clamp(float min, float max, float v) { return Math.min(max, Math.max(min, v)); }
  
  public final static int abs(int v) { return ((v >= 0)?v:-v); }
  public final static int minInt(int a, int b) { return (a<b)?a:b; }    
  
  // 度数表記の角度をラジアンに変換してsinを求める。
  public static float sinDeg(float v) { return (float)Math.sin((3.141592f * v) / 180.0f); }
  // 度数表記の角度をラジアンに変換してcosを求める。
  public static float cosDeg(float v) { return (float)Math.cos((3.141592f * v) / 180.0f); }

  public static float	length(SLVec2 v) {
    return (float)Math.sqrt(SLMath.dot(v, v));
  }
  
  public final static float absFloat(float a) { return Math.abs(a); }
  public final static float minFloat(float a, float b) { return Math.min(a, b); }  
  public final static float maxFloat(float a, float b) { return Math.max(a, b); }

  public final static boolean isZero(SLVec2 v) {
    if((v.x == 0) && (v.y == 0)) { return true; }
    return false;
  }
   
  // 度数表記にする。
  public static float atan2Degrees(float y, float x) { return SLMath.atan2Radians(y, x) * 180.0f / 3.141592f; }
  // 角度をラジアンで取得する。
  public static float atan2Radians(float y, float x) { 
    float		ret = 0.0f;
    
    // Results fall in [0, 2pi) rather than atan2's (-pi, pi]. On the y axis it gives pi/2 above
    // the origin and 3pi/2 below, and 0 at the origin itself.
    if(x == 0.0f){
      if(y == 0.0f){
        ret = 0.0f;
      } else {
        ret = (y>0.0f)?1.570796f:4.712388f;
      }
    } else {
      // 返値を返す
      float		v = y/x;
      ret = (float)Math.atan(v);
      // atan alone covers only the right half-plane, so a negative x adds pi. x=-1, y=-1 gives
      // 0.785+3.142 = 3.927 (225 degrees). x=1, y=-1 gives -0.785, which is wrapped to 5.498.
      if(x < 0.0f){
        ret = ret + 3.141592f;
      }
      if(ret < 0.0f){
        ret = ret + 3.141592f * 2.0f;
      } else if(ret >= 3.141592f * 2.0f){
        ret = ret - 3.141592f * 2.0f;
      }
    }
    
    return ret;
  }
  

  // 内積
  public static float dot(SLVec2 a, SLVec2 b) { 
    return (a.x * b.x) + (a.y * b.y); 
  }
  
  
  // サイズの四隅の頂点をmatrixで変換する。
  public static SLVec2[] transformCorners(SLVec2 sz, Matrix m) {
    SLVec2 corners[];
     
    corners 	= new SLVec2[4];
    corners[0] 	= new SLVec2(0, 0);
    corners[1] 	= new SLVec2(0, 0);
    corners[2] 	= new SLVec2(0, 0);
    corners[3] 	= new SLVec2(0, 0);
    
    // The corners are those of a box centred on the origin, in the order (-w,-h), (-w,h), (w,h),
    // (w,-h); a 10x4 size gives w=5, h=2. mapPoints rewrites tmp in place, so the results are read
    // back from it.
    float w = sz.x / 2.0f;
    float h = sz.y / 2.0f;

   // Translate to edge as -w or -h.
   float[] tmp = new float[8];
   tmp[0] = -w;
   tmp[1] = -h;
   
   tmp[2] = -w;
   tmp[3] = h;
   
   tmp[4] = w;
   tmp[5] = h;
   
   tmp[6] = w;
   tmp[7] = -h;
   
   //各頂点を計算する。
   m.mapPoints(tmp);
   corners[0].set(tmp[0], tmp[1]);
   corners[1].set(tmp[2], tmp[3]);
   corners[2].set(tmp[4], tmp[5]);
   corners[3].set(tmp[6], tmp[7]);
    
   return corners;
  }

  public final static float min(float a, float b) { return minFloat(a, b); }
  public final static float max(float a, float b) { return maxFloat(a, b); }
  public final static float abs(float a) { return absFloat(a); }
}
