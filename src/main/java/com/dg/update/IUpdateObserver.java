/*
 * Callback receiving the download's success flag, message and update JSON.
 */
package com.dg.update;

public interface IUpdateObserver {
	   
	 public void onUpdateFinish(boolean success,String message,String updateResponse);
}
