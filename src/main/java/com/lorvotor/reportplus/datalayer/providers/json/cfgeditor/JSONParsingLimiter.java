/*
 * Sits between a push-style JSON parser and another handler, forwarding events until a set number
 * of nodes has been seen. Each value and each start of an array or dictionary counts one node; map
 * keys and container ends do not count. When the count reaches the limit, it sends end events to
 * the wrapped handler for every container still open, innermost first, then runs the stop callback
 * and ends the document. From then on it drops every event except didStartDocument. The container
 * stack records what is open, so the end events it adds match the real nesting.
 */
package com.lorvotor.reportplus.datalayer.providers.json.cfgeditor;

import com.lorvotor.controls.ExecutionBlock;
import com.lorvotor.controls.JsonPushEventHandler;

import java.util.ArrayList;

public class JSONParsingLimiter implements JsonPushEventHandler
{
    private JsonPushEventHandler _wrappedHandler;
    private ExecutionBlock _parsingStoppedCallback;
    private int _maxNumberOfNodesToRead;
    private int _nodesCount;

    private boolean _parsingStopped;

    /**
     * Holds arrayMarker or dictionaryMarker for each open container, innermost last; checkLimit
     * compares by identity to pick the end event.
     */
    private ArrayList _containerStack = new ArrayList();

    private static Object arrayMarker = new Object();
    private static Object dictionaryMarker = new Object();

    public JSONParsingLimiter(JsonPushEventHandler wrappedHandler, ExecutionBlock parsingStoppedCallback, int maxNumberOfNodesToRead)
    {
        _wrappedHandler = wrappedHandler;
        _parsingStoppedCallback = parsingStoppedCallback;
        _maxNumberOfNodesToRead = maxNumberOfNodesToRead;
    }


    private void checkLimit()
    {
        _nodesCount++;
        // With a limit of 3, reading [1,2] forwards the array start (count 1) and the value 1
        // (count 2). The value 2 then reaches 3, so didEndArray is sent for the open array,
        // followed by the callback and didEndDocument. A limit of 0 or 1 stops at the first
        // counted node.
        if (_nodesCount >= _maxNumberOfNodesToRead)
        {
            _parsingStopped = true;

            // end all containers
            for (int i = _containerStack.size() - 1; i >= 0; i--)
            {
                if (_containerStack.get(i) == arrayMarker)
                {
                    _wrappedHandler.didEndArray();
                }
                else
                {
                    _wrappedHandler.didEndDictionary();
                }
            }

            // The callback runs after the added container ends but before the wrapped handler sees
            // didEndDocument.
            _parsingStoppedCallback.invoke();
            _wrappedHandler.didEndDocument();
        }
    }

    public void didAddBoolean(boolean value)
    {
        if (_parsingStopped)
        {
            return;
        }
        _wrappedHandler.didAddBoolean(value);
        checkLimit();
    }

    public void didAddFloat(double value)
    {
        if (_parsingStopped)
        {
            return;
        }
        _wrappedHandler.didAddFloat(value);
        checkLimit();
    }

    public void didAddInteger(long value)
    {
        if (_parsingStopped)
        {
            return;
        }
        _wrappedHandler.didAddInteger(value);
        checkLimit();
    }

    public void didAddNull()
    {
        if (_parsingStopped)
        {
            return;
        }
        _wrappedHandler.didAddNull();
        checkLimit();
    }

    public void didAddString(String value)
    {
        if (_parsingStopped)
        {
            return;
        }
        _wrappedHandler.didAddString(value);
        checkLimit();
    }

    public void didEndArray()
    {
        if (_parsingStopped)
        {
            return;
        }

        // Pops before forwarding to keep the stack in step with the parser; an end event with no
        // matching start makes remove throw here.
        _containerStack.remove(_containerStack.size() - 1);
        _wrappedHandler.didEndArray();
    }

    public void didEndDictionary()
    {
        if (_parsingStopped)
        {
            return;
        }
        _containerStack.remove(_containerStack.size() - 1);
        _wrappedHandler.didEndDictionary();
    }

    public void didEndDocument()
    {
        if (_parsingStopped)
        {
            return;
        }
        _wrappedHandler.didEndDocument();
    }

    public void didMapKey(String key)
    {
        if (_parsingStopped)
        {
            return;
        }
        _wrappedHandler.didMapKey(key);
    }

    public void didStartArray()
    {
        if (_parsingStopped)
        {
            return;
        }
        _wrappedHandler.didStartArray();
        // The marker is pushed before the limit check, so if this start reaches the limit, the new
        // container is closed straight away along with its parents.
        _containerStack.add(arrayMarker);
        checkLimit();
    }

    public void didStartDictionary()
    {
        if (_parsingStopped)
        {
            return;
        }
        _wrappedHandler.didStartDictionary();
        _containerStack.add(dictionaryMarker);
        checkLimit();
    }

    public  void didStartDocument()
    {
        // Not guarded by the stopped flag, so this event is forwarded even after the limit has
        // been reached.
        _wrappedHandler.didStartDocument();
    }
}
