package at.ekey.oem.hwservice.handler;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * A handler receiving the result for a server request. The onResult
 * method is posted to the Handler of the thread that created this instance.
 *
 * @param <T> the type to be returned when receiving the result
 */
public abstract class ResultHandler<T> {

    private static final int DEFAULT_TIMEOUT = 8000;

    /**
     * One timer thread is shared by all handlers, so TimeoutTask.run executes there rather than on
     * the creating thread. Only the onError delivery is posted back through _handler.
     */
    private static Timer sTimeoutTimer = new Timer();

    private long mTimeout;
    private String msgId;
    private TimeoutListener<T> mTimeoutListener;

    public interface TimeoutListener<T> {
        public void onTimeout( ResultHandler<T> resultHandler );
    }

    protected Handler _handler;

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.d( getClass().getName(), "Timeout for msg " + msgId );
            // The listener is told before the error is posted, so the owner can drop this handler
            // from its pending list before onError runs.
            notifyTimeoutListener();
            onServiceError( new TimeoutException( "Request " + msgId
                    + " timed out" ) );
        }
    }

    private TimeoutTask mTimeoutTask;
    private boolean dbNeeded;

    private void notifyTimeoutListener() {
        if ( mTimeoutListener != null ) {
            mTimeoutListener.onTimeout( this );
        }
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId( String msgId ) {
        this.msgId = msgId;
    }

    public void setTimeoutListener( TimeoutListener<T> l ) {
        this.mTimeoutListener = l;
    }

    /**
     * Constructs a ResultHandler with a given timeout
     *
     * @param timeout the timeout to set or {@code 0} to disable a timeout
     */
    public ResultHandler( long timeout ) {
        mTimeout = timeout;
        // This binds to the Looper of the constructing thread, so an instance must be created on a
        // thread that has one.
        _handler = new Handler();
        dbNeeded = true;
    }

    /**
     * Constructs a ResultHandler with a default timeout of
     * {@value #DEFAULT_TIMEOUT}
     */
    public ResultHandler() {
        this( DEFAULT_TIMEOUT );
    }

    public long getTimeout() {
        return mTimeout;
    }

    // ========== result dispatching methods ==========

    /**
     * Result handler method which is invoked from controller when receiving
     * the server response.
     *
     * @param result the received result
     */
    public final void onServiceResult( final T result ) {
        // will stop timeout timer and disable notify to DB-Callback
        dbNeeded = false;
        stopTimeoutDetection();
        _handler.post( new Runnable() {
            @Override
            public void run() {
                onResult( result );
            }
        } );

    }

    /**
     * Result handler method which is invoked when the request is cancelled.
     */
    public final void onServiceCancelled( final T result ) {
        // will stop timeout timer and disable notify to DB-Callback
        dbNeeded = false;
        stopTimeoutDetection();
        _handler.post( new Runnable() {
            @Override
            public void run() {
                onCancelled( result );
            }
        } );
    }

    /*
     * Service has completed the result receiving, so in order to notify db-output a post-block of runnable is needed
     */
    public final void onServiceDbResult( final T result ) {
        // This stays true until a result or cancel arrives. onServiceError does not clear it, so a
        // DB result can still be posted after a timeout.
        if ( dbNeeded ) {
            // will not set dbNeeded to true but check
            _handler.post( new Runnable() {
                @Override
                public void run() {
                    onDbResult( result );
                }
            } );
        }
    }

    public final void onServiceError( final Exception ex ) {
        stopTimeoutDetection();
        _handler.post( new Runnable() {
            @Override
            public void run() {
                onError( ex );
            }
        } );
    }

    // ========== (parsing) methods to implement in derived classes ==========

    public T tryParse( String jsonFAS ) throws JsonParseException,
            JsonMappingException, IOException {
        System.out.println( "fubar abstract tryparse" );
        // The base implementation always returns null. Subclasses override it to parse.
        return null;
    }

    protected void onResult( T result ) {
    }

    protected void onCancelled( T result ) {
    }

    protected void onDbResult( T result ) {
    }

    protected void onError( Exception ex ) {
    }

    // ========== timeout helper methods ==========

    private void stopTimeoutDetection() {
        if ( mTimeoutTask != null ) {
            Log.d( getClass().getName(), "Stopping timeout timer for msg " + msgId );
            mTimeoutTask.cancel();
        }
        mTimeoutTask = null;
    }

    public void startTimeoutDetection() {
        // Restarting cancels any pending task first, so at most one timeout is scheduled per
        // handler.
        if ( mTimeoutTask != null ) {
            stopTimeoutDetection();
        }
        // A timeout of 0 or less schedules nothing, and the request then waits indefinitely.
        if ( mTimeout > 0 ) {
            Log.d( getClass().getName(), "Starting timeout timer for msg "
                    + msgId );
            mTimeoutTask = new TimeoutTask();
            // The delay is in milliseconds, so the default of 8000 fires after 8 s.
            sTimeoutTimer.schedule( mTimeoutTask, mTimeout );
        }
    }

    public static long getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }

}
