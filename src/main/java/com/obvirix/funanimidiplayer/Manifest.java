/*
 * Declares a permission name as a constant, nested like android.Manifest.permission so it reads as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.obvirix.funanimidiplayer;

/*===========================================================================
  Manifest Class
  
  This class contains Manifest information
  
===========================================================================*/
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.obvirix.funanimidiplayer.permission.C2D_MESSAGE";
	}
	
}
