/*
 * Collects values on a daemon timer thread: after delay, and then every period, the supplier's
 * result is appended to a list that get returns live. close cancels the timer.
 */
package cps.util;

import java.io.Closeable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class WithTimer<T> extends Timer implements Closeable
{

private List<T> result = new CopyOnWriteArrayList<>();

public WithTimer(long delay, long period, Supplier<T> supplier)
{
   super(true);
   TimerTask task = new TimerTask()
   {
     @Override
     public void run()
     {
       result.add(supplier.get());
     }
   };
   schedule(task,delay,period);
}

@Override
public void close()
{
  cancel();
}

public List<T> get()
{
  return result;
}

}
