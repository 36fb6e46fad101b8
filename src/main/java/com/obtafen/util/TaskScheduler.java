/*
 * Runs numbered one-shot or repeating timers and notifies java.util.Observable listeners each time
 * one fires. schedule records each task in tasks under its id and replaces any earlier task with
 * that id; one-shot tasks are posted to mainHandler, and repeating ones run on a java.util.Timer
 * thread. Both kinds send message 1 to timerHandler, so observers are notified on the thread whose
 * Looper the scheduler was built on.
 */
package com.obtafen.util;

import android.os.Handler;
import android.os.Message;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class TaskScheduler extends Observable {
	
	public TaskScheduler(){

	}

	public static class TimerEvent{
	}

	/**
	 * Bound to the Looper of the constructing thread, so the scheduler must be created on a thread
	 * that has one.
	 */
	Handler mainHandler = new Handler();

	private class DelayedTask implements Runnable {
		public int taskId = 0;

		public void run() {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = taskId;
			timerHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the Timer's own thread, hence the hop through a message instead of notifying
	 * observers directly.
	 */
	private class PeriodicTask extends TimerTask {

		public int taskId = 0;
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = taskId;
			timerHandler.sendMessage(msg);
		}
	}

	private class TaskHolder{
		public DelayedTask delayedTask = null;
		public Timer timer = null;
	}
	
	TreeMap<Integer, TaskHolder> tasks = new TreeMap<Integer, TaskHolder>();
	
	/**
	 * For a repeating task, delayMillis is both the first delay and the period, so it must be
	 * positive or Timer.schedule throws. A one-shot entry stays in tasks after it fires, until
	 * cancel or a new schedule for the same id.
	 */
	public void schedule(int id, long delayMillis, boolean isCyclic){
		cancel(id);
		TaskHolder newTaskHolder = new TaskHolder();
		if(isCyclic){
			newTaskHolder.timer = new Timer();
			PeriodicTask task = new PeriodicTask();
			task.taskId = id;
			tasks.put(id, newTaskHolder);
			newTaskHolder.timer.schedule(task, delayMillis, delayMillis);
		}else{
			newTaskHolder.delayedTask = new DelayedTask();
			newTaskHolder.delayedTask.taskId = id;
			tasks.put(id, newTaskHolder);
			mainHandler.postDelayed(newTaskHolder.delayedTask, delayMillis);
		}
	}
	
	/**
	 * Cancels from the highest id down; each cancel removes its entry, so the loop ends.
	 */
	public void cancelAll(){
		while(!tasks.isEmpty()){
			int lastId = tasks.lastKey();
			cancel(lastId);
		}
	}

	public void cancel(int id){
		TaskHolder th = tasks.get(id);
		if(th != null){
			if(th.delayedTask != null){
				mainHandler.removeCallbacks(th.delayedTask);
				tasks.remove(id);
			}
			if(th.timer != null){
				th.timer.cancel();
				th.timer.purge();
				tasks.remove(id);
			}
		}
	}

	protected void finalize() throws Throwable{
	    cancelAll();
	    super.finalize();
	}
  
  private Handler timerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case 1:
					TimerEvent e = new TimerEvent();
					int id = msg.arg1;
					TaskScheduler.this.setChanged(); 
					TaskScheduler.this.notifyObservers(e);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};	
}
