package com.privotec.ttplugins.adproviders

/**
 * Runs one initialization for all callers and delivers each caller's endCallback exactly once.
 */
object TTPAdProvidersInitializer {
    private var didPerformOnce = false
    private var didEnd = false
    private val performEndCallbacks: MutableList<Listener> = mutableListOf()

    interface Listener {
        fun initCallback()
        fun endCallback()
    }

    /**
     * Listeners arriving before onPerformEndCallback wait in the list. Afterwards, endCallback
     * runs inline while the lock is held.
     */
    fun performOnce(listener: Listener) = synchronized(this) {
        // we do not want to initialize twice so if it was called more than once
        if(!didEnd) {
            performEndCallbacks.add(listener)
        }else{
            // if perform has ended - call end callback immediately
            listener.endCallback()
        }

        if(!didPerformOnce) {
            listener.initCallback()

            didPerformOnce = true
        }
    }

    fun didFinishPerformOnce(): Boolean {
        return didEnd
    }

    /**
     * Must be called once initialization completes, or queued listeners never hear back.
     */
    fun onPerformEndCallback() = synchronized(this) {
        didEnd = true

        for(performEndCallback in performEndCallbacks) {
            performEndCallback.endCallback()
        }
        performEndCallbacks.clear()
    }
}
