/*
 * Runs a ZPEFunction as a Timer task. Exit and breakpoint halts are logged, other runtime errors
 * are rethrown unchecked, and the timer is cancelled after one run when once is set.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

import java.util.Timer;
import java.util.TimerTask;

public class CronJob extends TimerTask {

    Timer time;
    ZPEFunction func;

    boolean once;

    public CronJob(Timer t, ZPEFunction f, boolean once){
        time = t;
        func = f;
        this.once = once;
    }

    @Override
    public void run() {
        try {
            func.run();
        } catch (ExitHalt | BreakPointHalt e) {
            ZPECore.log(e.getMessage());
        } catch (ZPERuntimeException e) {
            throw new RuntimeException(e);
        }
        if(once){
            time.cancel();
        }
    }

    /**
     * Cancels the whole Timer rather than just this task, so any other task scheduled on it stops
     * too; always reports true.
     */
    public boolean cancel(){
        time.cancel();
        return true;
    }
}
