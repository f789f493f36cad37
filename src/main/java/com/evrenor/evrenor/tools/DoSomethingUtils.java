/*
 * Holds one Runnable to run on demand plus a public flag; run needs setRunnable first.
 */
package com.evrenor.evrenor.tools;

/**这个目的 做一些本地要做的 非网络数据*/
public class DoSomethingUtils {

    public boolean isNeedToDo = false;
    private Runnable runnable = null;

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public void run(){
        runnable.run();
    }

}
