/*
 * Runs queued calls for Rect targets on one background worker thread, passing each call to the
 * target's synchParent Frame through synch. addSynch queues a SynchTarget and starts the worker; a
 * synchronous caller waits on its own SynchTarget until the worker marks it done. waitUntilDone
 * waits on lock until the queue empties. The worker polls every 10 ms and ends after a long idle
 * spell; removeAll, disableSynchronizer and stopSynchronizer also end it. All of this shares the
 * singleton's queue, running, disabled and synchThread fields.
 */
package com.brilavex.common.ui;

import java.util.Vector;

public class Synchronizer implements Runnable
{

	/**
	 * removeAll resets this counter to 0.
	 */
	public volatile static int needsRenderLock = 0;

	protected static Synchronizer singleton = null;
	protected volatile Thread synchThread;
	protected final int SYNCH_SLEEP = 50;
	protected Vector synchTargets = new Vector();
	protected volatile boolean running = false;
	protected volatile boolean disabled = false;

	/**
	 * Monitor for waitUntilDone; it is notified when the queue empties and when removeAll runs.
	 */
	Object lock = new Object();

	private Synchronizer()
	{
	}

	/**
	 * Creates the singleton on first use; the method is synchronized on the class.
	 */
	protected synchronized static Synchronizer getInstance()
	{
		if (singleton == null)
			singleton = new Synchronizer();
		return singleton;
	}

	protected static void waitUntilDone()
	{
		Synchronizer me = getInstance();
		synchronized (me.lock)
		{
			// The check and the wait hold lock, which the worker also takes before notifying, so
			// the queue emptying cannot slip between them.
			if (me.disabled || !me.running || me.synchThread == null
					|| me.synchTargets == null || me.synchTargets.size() == 0)
				return;
			try
			{
				me.lock.wait();
			}
			catch (Exception e)
			{
				
			}
		}
	}

	protected SynchTarget newSynchTarget(Rect trgt, String method, Vector args,
			boolean synch)
	{
		return new SynchTarget(trgt, method, args, synch);
	}

	protected SynchTarget newSynchTarget(Rect trgt, String method,
			String arg1, String arg2, String arg3, boolean synch)
	{
		return new SynchTarget(trgt, method, arg1, arg2, arg3, synch);
	}

	/**
	 * Queues a call and starts the worker if needed. A synchronous call blocks until the worker
	 * has processed it; while the worker is disabled it returns at once, as waitUntilDone does.
	 * Always returns true.
	 */
	public static boolean addSynch(Rect trgt, String method, Vector args,
			boolean synchronous)
	{
		Synchronizer me = getInstance();
		if (me.synchTargets == null)
			me.synchTargets = new Vector();
		SynchTarget newTarget = me.newSynchTarget(trgt, method, args,
				synchronous);
		me.synchTargets.addElement(newTarget);
		if (me.synchThread == null || !me.running)
			startSynchronizer();

		if (synchronous && !me.disabled)
		{
			synchronized (newTarget)
			{
				try
				{
					// The worker sets doneSynching before it notifies under this same monitor, so
					// a call that has already finished does not block the caller.
					if (!newTarget.doneSynching)
						newTarget.wait();
				}
				catch (Exception e)
				{
					
				}
			}
		}
		return true;
	}

	/**
	 * Same as the Vector form, but queues exactly three string arguments.
	 */
	public static boolean addSynch(Rect trgt, String method, String arg1,
			String arg2, String arg3, boolean synchronous)
	{
		Synchronizer me = getInstance();
		if (me.synchTargets == null)
			me.synchTargets = new Vector();
		SynchTarget newTarget = me.newSynchTarget(trgt, method, arg1, arg2,
				arg3, synchronous);
		me.synchTargets.addElement(newTarget);
		if (me.synchThread == null || !me.running)
			startSynchronizer();

		if (synchronous && !me.disabled)
		{
			synchronized (newTarget)
			{
				try
				{
					if (!newTarget.doneSynching)
						newTarget.wait();
				}
				catch (Exception e)
				{
					
				}
			}
		}
		return true;
	}

	/**
	 * Stops the worker and releases every waiting synchronous caller by marking its target done.
	 * It then clears the queue and wakes waitUntilDone.
	 */
	public static void removeAll()
	{
		Synchronizer anim = getInstance();
		anim.running = false;
		if (needsRenderLock > 0)
		{
		}
		if (anim.synchTargets != null)
		{
			synchronized (anim.synchTargets)
			{
				for (int i = 0; i < anim.synchTargets.size(); i++)
				{
					SynchTarget t = (SynchTarget) anim.synchTargets.elementAt(i);
					synchronized (t)
					{
						t.doneSynching = true;
						t.notifyAll();
					}
				}
				anim.synchTargets.removeAllElements();
			}
		}
		synchronized (anim.lock)
		{
			anim.lock.notifyAll();
		}
		// When called from the worker itself, the join is skipped because a thread cannot wait for
		// its own end.
		if (anim.synchThread != null && anim.synchThread != Thread.currentThread())
		{
			try
			{
				anim.synchThread.join();
			}
			catch (Exception e)
			{
				
			}
			anim.synchThread = null;
		}
		needsRenderLock = 0;

	}

	/**
	 * While disabled, startSynchronizer does nothing and synchronous addSynch calls return without
	 * waiting.
	 */
	public static void disableSynchronizer()
	{
		Synchronizer anim = getInstance();
		if (!anim.disabled)
		{
			anim.disabled = true;
			stopSynchronizer();
		}
	}

	public static void enableSynchronizer()
	{
		Synchronizer anim = getInstance();
		if (anim.disabled)
		{
			anim.disabled = false;
			startSynchronizer();
		}
	}

	public synchronized static void startSynchronizer()
	{
		Synchronizer me = getInstance();
		if (!me.disabled && (me.synchThread == null || !me.running))
		{
			// A new thread is made whenever none is running; a thread it replaces leaves its loop
			// because synchThread no longer refers to it.
			me.synchThread = new Thread(me);
			me.running = true;
			me.synchThread.start();
		}
	}

	public static void stopSynchronizer()
	{
		Synchronizer anim = getInstance();
		anim.running = false;
		// Clearing synchThread makes the run loop's identity check fail, so the worker exits after
		// its current pass.
		anim.synchThread = null;
	}

	public void run()
	{
		int nSleeps = 0;
		Thread self = Thread.currentThread();

		while (running && synchThread == self)
		{
			try
			{

				boolean redraw = false;
				synchronized (this)
				{
				// Drains the queue front to back. Processing continues even when synchThread has
				// been cleared by stopSynchronizer mid-drain.
				while ((synchThread == self || synchThread == null) && synchTargets != null && synchTargets.size() > 0)
				{
					nSleeps = 0;
					SynchTarget target = (SynchTarget) synchTargets.elementAt(0);
					Rect synchTarget = target.target;
					// A target without a Frame synchParent is skipped but still marked done, so
					// its caller is released.
					if (synchTarget != null && synchTarget.synchParent != null
							&& synchTarget.synchParent instanceof Frame)
					{
						Frame synchParent = (Frame) synchTarget.synchParent;
						try
						{
							if (target.argsVec != null)
								synchParent.synch(synchTarget,
										target.method, target.argsVec);
							else if (target.argsArr != null)
								synchParent.synch(synchTarget,
										target.method, target.argsArr[0],
										target.argsArr[1], target.argsArr[2]);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// Marked done before removal and notify, matching the check in addSynch.
					target.doneSynching = true;
					synchTargets.removeElementAt(0);
					if (target.synchronous)
					{
						synchronized (target)
						{
							target.notifyAll();
						}
					}

					if (synchTargets.size() == 0)
					{
						synchronized (lock)
						{
							lock.notifyAll();
						}
					}
				}
				}
				if (running && redraw)
				{
					UiManager.requestRedraw();
				}

				if (synchTargets.size() != 0)
					continue;

				// stop the thread after it has been idle for a while
				if (nSleeps > 300)
				{
					// After more than 300 empty 10 ms sleeps (about 3 s), the worker stops. The
					// recheck restarts it if work arrived meanwhile.
					running = false;
					if (synchTargets.size() != 0)
						startSynchronizer();
					continue;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				continue;
			}
			// sleep the thread
			try
			{
				Thread.sleep(10);
				nSleeps++;
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * One queued call. Either argsVec or argsArr is set, and that choice decides which Frame.synch
	 * overload the worker uses.
	 */
	protected static class SynchTarget
	{
		Rect target;
		String method;
		String[] argsArr;
		Vector argsVec;
		boolean synchronous = false;
		volatile boolean doneSynching = false;

		public SynchTarget(Rect trgt, String meth, String arg1, String arg2,
				String arg3, boolean synch)
		{
			target = trgt;
			method = meth;
			argsArr = new String[3];
			argsArr[0] = arg1;
			argsArr[1] = arg2;
			argsArr[2] = arg3;
			synchronous = synch;
		}

		public SynchTarget(Rect trgt, String meth, Vector args, boolean synch)
		{
			target = trgt;
			method = meth;
			argsVec = args;
			synchronous = synch;
		}

	}

}
