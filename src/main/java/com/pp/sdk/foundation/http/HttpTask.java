package com.pp.sdk.foundation.http;

import com.pp.sdk.foundation.d.ExecutorProvider;
import com.pp.sdk.main.AppRuntime;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 参考Android <code>AsyncTask</code>实现的任务.
 * @param <Params> 执行任务是传递的参数类型
 * @param <Progress> 进度类型
 * @param <Result> 结果类型
 */
public abstract class HttpTask<Params, Progress, Result> implements Runnable {
    /** 任务状态.*/
    public static enum Status {
        PENDING, RUNNING, FINISHED,
    }
    private static volatile Executor defaultExecutor = ExecutorProvider.getDefaultExecutor();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private Status status = Status.PENDING;
    private Params[] params;

    /** 子类在此执行核心的任务
     * @param params 执行任务所需要的参数
     * @return 任务结果
     */
    protected abstract Result doInBackground(Params... params);
     /***
      * Runs before {@link #doInBackground}.
      *
      * @see #onPostExecute
      * @see #doInBackground
      */
    protected void onPreExecute() {
    }
    /***
     * <p>Runs after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     *
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     *
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object)
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected void onPostExecute(Result result) {
    }

    /***
     * Runs after {@link #publishProgress} is invoked.
     * The specified values are the values passed to {@link #publishProgress}.
     *
     * @param values The values indicating progress.
     *
     * @see #publishProgress
     * @see #doInBackground
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected void onProgressUpdate(Progress... values) {
    }

    /***
     * <p>Runs after {@link #cancel()} is invoked and
     * {@link #doInBackground(Object[])} has finished.</p>
     *
     * <p>The default implementation does nothing.</p>
     *
     * @param result The result, if any, computed in
     *               {@link #doInBackground(Object[])}, can be null
     *
     * @see #cancel()
     * @see #isCancelled()
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected void onCancelled(Result result) {

    }
    /***
     * Returns <tt>true</tt> if this task was cancelled or has already
     * finished normally. If you are calling {@link #cancel()} on the task,
     * the value returned by this method should be checked periodically from
     * {@link #doInBackground(Object[])} to end the task as soon as possible.
     *
     * @return <tt>true</tt> if task was cancelled or has finished
     *
     * @see #cancel()
     */
    public final boolean isCancelled() {
        return cancelled.get();
    }
    /***
     * <p>Marks this task as cancelled. If the task has not started yet,
     * {@link #doInBackground(Object[])} will not run.</p>
     *
     * <p>Calling this method will result in {@link #onCancelled(Object)} being
     * invoked instead of {@link #onPostExecute(Object)} when the task
     * finishes. After invoking this method, you should check the value
     * returned by {@link #isCancelled()} periodically from
     * {@link #doInBackground(Object[])} to finish the task as early as
     * possible.</p>
     *
     * @see #isCancelled()
     * @see #onCancelled(Object)
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public final void cancel() {
        cancelled.set(true);
    }
    /***
     * Executes the task with the specified parameters on the given executor.
     *
     * @param params The parameters of the task.
     *
     * @return This instance.
     *
     * @throws IllegalStateException If the task is already running or has
     *         already been executed.
     */
    public final HttpTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        prepare(params);
        try {
            exec.execute(this);
        } catch (Throwable th) {
            th.printStackTrace();
            postResult(null);
        }
        return this;
    }
    private void prepare(Params... params) {
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }
        status = Status.RUNNING;
        onPreExecute();
        this.params = params;
    }
    public final void executeOnCurrentThread(Params... params) {
        prepare(params);
        finish(runTask());
    }
    //不准子类覆写
    @Override
    public final void run() {
        postResult(runTask());
    }
    private Result runTask() {
        Result result = null;
        if (!isCancelled()) {
            try {
                result = doInBackground(params);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        //释放参数引用
        params = null;
        return result;
    }
    //不准子类覆写
    private void postResult(final Result result) {
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                finish(result);
            }
        });
    }
    /***
     * This method can be invoked from {@link #doInBackground(Object[])} to
     * publish updates while the background computation is
     * still running. Each call to this method will trigger the execution of
     * {@link #onProgressUpdate(Object...)}.
     *
     * {@link #onProgressUpdate(Object...)} will not be called if the task has
     * been canceled.
     *
     * @param values The progress values to update the UI with.
     *
     * @see #onProgressUpdate(Object...)
     * @see #doInBackground(Object[])
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        onProgressUpdate(values);
                    }
                }
            });
        }
    }
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
            cancel();
        }
        status = Status.FINISHED;
    }
}
