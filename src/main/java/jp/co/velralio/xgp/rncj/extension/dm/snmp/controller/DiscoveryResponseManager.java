/*
 * Delivers discovery events to a listener on its own worker thread, in arrival order, and then
 * sends the finishing event once. Producers call setResponse to queue an event and setTimeout to
 * end. The worker waits on this object's monitor, waking on notifyAll or every 500 ms. It leaves
 * its loop only when every queued event has been delivered and the finishing event is set.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryEvent;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryListener;

/**
 * This class manage Broadcast Discover Response.
 */
public class DiscoveryResponseManager implements Runnable {
    
    private DiscoveryListener discoveryListener = null;
    private boolean isTimeout = false;
    private List responseList = Collections.synchronizedList(new ArrayList());
    private int numOfResponse = 0;
    private DiscoveryEvent finishedEvent = null;
    Thread workerThread;
    
    /**
     * Constructor.
     * 
     * @param discoveryListener DiscoveryListener
     */
    public DiscoveryResponseManager(EventListener discoveryListener) {

        // A worker thread is created only for a DiscoveryListener, so startWorker needs such a
        // listener.
        if (discoveryListener instanceof DiscoveryListener) {
            DiscoveryListener currentListener = (DiscoveryListener) discoveryListener;
            this.discoveryListener = currentListener;
            this.workerThread = new Thread(this);
        } else {
            this.discoveryListener = null;
        }                
    }
    
    /**
     * Start thread to send discovery response to listener.
     */
    public void startWorker() {
        this.workerThread.start();
    }
    
    /**
     * Set respond
     * 
     * @param event DiscoveryEvent
     */
    public synchronized void setResponse(DiscoveryEvent event) {
        // Events arriving after setTimeout are dropped. Once the worker has caught up with a
        // finished manager, nothing new can be queued.
        if (!isTimeout) {
            this.responseList.add(event);
            this.numOfResponse++;
            notifyAll();
        }
    }

    /**
     * Set Timeout. This method cause to send finished response to listener
     * 
     * @param event DiscoveryEvent
     */
    public synchronized void setTimeout(DiscoveryEvent event) {
        this.finishedEvent = event;
        this.isTimeout = true;
        notifyAll();
    }
    
    /**
     * The thread procedure
     */
    public void run() {

    	int sentResponse = 0;
        while (true) {
            if (sentResponse < getNumOfResponse()) {
                // Listener callbacks run outside the lock, so a slow listener does not block
                // setResponse.
                discoveryListener.onDiscovery((DiscoveryEvent) this.responseList.get(sentResponse));
                sentResponse++;
                continue;
            }

            synchronized (this) {
                // Rechecking under the lock covers an event queued after the unlocked check: the
                // count is then higher, and the loop goes back to delivery instead of waiting.
                if (sentResponse == getNumOfResponse()) {
                    if (getIsTimeout()) {
                        break;
                    } else {
                        try {
                            // The 500 ms limit makes the worker recheck even without a notify. An
                            // interrupt is only printed, and the loop continues.
                            this.wait(500);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
            }            
        }
        // The finishing event is delivered last, after every queued response.
        discoveryListener.discoveryFinished(getFinishedEvent());
    }
    
    // Synchronized accessors
    private synchronized int getNumOfResponse() {
        return this.numOfResponse;
    }
    
    private synchronized DiscoveryEvent getFinishedEvent() {
        return this.finishedEvent;
    }
    
    public synchronized boolean getIsTimeout() {
        return this.isTimeout;
    }    
}
