package com.dg.update;

public interface IUpdateObserver {
	   
	 public void onUpdateFinish(boolean result,String message,String flag);
}
