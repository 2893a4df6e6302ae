/*
 * Cancellation handle that can own child handles and an optional callback. cancel marks this
 * handle, cancels each child in list order, then runs the callback. addInternalTask appends a
 * child, while setInternalTask replaces the whole list.
 */
package com.lorvotor.reportplus.datalayer.api;

import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;

import java.util.ArrayList;

public class TaskHandle
{
    private boolean _isCancelled;

    private DataLayerAsyncBlock onCancel;
    
    /**
     * Private, so after construction the flag changes only through cancel, which sets it to true.
     */
    private boolean setIsCancelled(boolean value)
    {
        this._isCancelled = value;
        return value;
    }

    public boolean getIsCancelled()
    {
        return this._isCancelled;
    }
    
    private ArrayList internalTasks;
    
    /**
     * Discards any children added earlier, so getInternalTask then returns this one.
     */
    public TaskHandle setInternalTask(TaskHandle value)
    {
        this.internalTasks = new ArrayList();
        this.internalTasks.add(value);
        return value;
    }

    public TaskHandle getInternalTask()
    {
    	return this.internalTasks != null && this.internalTasks.size() != 0 ?
    			(TaskHandle)this.internalTasks.get(0)
    			: null;
    }
    
    public TaskHandle()
    {
        this(null);
    }

    public TaskHandle(DataLayerAsyncBlock cancelHandler)
    {
        this.onCancel = cancelHandler;
        this.setIsCancelled(false);
    }
    
    public void addInternalTask(TaskHandle t)
    {
    	if (this.internalTasks == null)
    	{
    		this.internalTasks = new ArrayList();
    	}
    	this.internalTasks.add(t);
    }

    public void cancel()
    {
        // The flag is not checked first, so a second cancel repeats the cascade and invokes the
        // callback again.
        this.setIsCancelled(true);

        if (this.internalTasks != null)
        {
            // The count is taken before the loop, so children appended while cancellation runs are
            // not cancelled by this call.
            int count = this.internalTasks.size();
            for (int i = 0; i < count; i++)
            {
                TaskHandle t = (TaskHandle)this.internalTasks.get(i);
                t.cancel();
            }
        }

        if (this.onCancel != null)
        {
            this.onCancel.invoke();
        }
    }

}
