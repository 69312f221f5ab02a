package at.ekey.oem.hwservice.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import at.ekey.oem.hwservice.handler.ResultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothMessageService {
    private static final String TAG = BluetoothMessageService.class.getSimpleName();
    private static final boolean D = true;


    private static final UUID MY_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );


    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private List<ResultHandler<String>> mHandlerList = null;
    private BluetoothManager mBtManager = null;
    private boolean mRetry = false;
    private BluetoothDevice mCurrDevice = null;
    private BluetoothAdapter mBtAdapter = null;

    public boolean isRetry() {
        return mRetry;
    }

    public void setRetry( boolean mRetry ) {
        this.mRetry = mRetry;
    }

    public BluetoothMessageService() {
        this( null );
    }

    public BluetoothMessageService( BluetoothManager btManager ) {
        mBtManager = btManager;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandlerList = new ArrayList<ResultHandler<String>>();
    }

    public void send( String msg, ResultHandler<String> handler ) {

        if ( mConnectedThread == null ) {
            return;
        }
        if ( handler != null ) {
            String id = generateMessageId();
            msg = id + "/" + msg;
            handler.setMsgId( id );
            handler.setTimeoutListener( mTimeoutListener );
            synchronized ( mHandlerList ) {
                // add listener and start timeout before sending so that an immediately
                // returned response finds the handler already in the list
                handler.startTimeoutDetection();
                mHandlerList.add( handler );
            }
        }
        try {
            mConnectedThread.write( msg.getBytes( "ISO-8859-1" ) );
        } catch ( UnsupportedEncodingException e ) {
            throw new RuntimeException( e );
        } catch ( Exception e ) {
            // ignored
        }
        Log.i( TAG, "fubar write " + msg );
    }

    public void returnResponse( String msg ) {
        Log.i( TAG, "fubar read " + msg );
        try {
            int idx = msg.indexOf( "/" );
            String id = msg.substring( 0, idx );
            boolean dispatched = false;
            if ( D ) {
                Log.i( getClass().getName(), "Received Message id " + id );
            }
            synchronized ( mHandlerList ) {
                for ( ResultHandler<String> handler : mHandlerList ) {
                    if ( handler.getMsgId().equals( id ) ) {
                        handler.onServiceResult( msg.substring( msg.indexOf( "/" ) + 1 ) );
                        mHandlerList.remove( handler );
                        dispatched = true;
                        break;
                    }
                }
            }

            if ( D ) {
                Log.i( getClass().getName(), "Dispatch result for msgId " + id + ": " + dispatched );
            }
        } catch ( Exception e ) {
            Log.i( TAG, "fubar msgId couldn't be extracted -> no possibility for response" );
        }
    }

    public synchronized void connect( BluetoothDevice device ) {
        mCurrDevice = device;

        if ( mConnectThread != null ) {
            return;
        }

        if ( mConnectedThread != null ) {
            return;
        }

        mConnectThread = new ConnectThread( device );
        mConnectThread.start();
    }

    public void disconnect() {
        mBtManager.stopHeartBeat();
        resetThreads();
    }

    private void connectionFailed() {

        mBtManager.onConnectionLost();
        mBtManager.stopHeartBeat();

        retryConnect();
    }

    public synchronized void connected( BluetoothSocket socket, BluetoothDevice
            device ) {

        if ( mConnectedThread != null ) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        mConnectedThread = new ConnectedThread( socket );
        mConnectedThread.start();
        mBtManager.onConnected();
    }

    private void connectionLost() {
        mBtManager.onConnectionLost();
        retryConnect();
    }

    private void retryConnect() {
        if ( mCurrDevice == null ) {
            resetThreads();
            return;
        }

        if ( mRetry ) {
            try {
                if ( mConnectedThread != null ) {
                    mConnectedThread.cancel();
                    mConnectedThread = null;
                }

                mRetry = false;
                while ( mConnectedThread == null ) {
                    if ( mConnectThread != null ) {
                        mConnectThread.cancel();
                        mConnectThread = null;
                    }
                    Log.i( TAG, "fubar retry connect" );
                    connect( mCurrDevice );

                    Thread.sleep( 5000 );
                }
                mRetry = true;
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }
        } else {
            resetThreads();
        }
    }

    private void resetThreads() {
        try {
            if ( mConnectedThread != null ) {
                Log.i( TAG, "fubar before mConnectedThread.cancel() " + BluetoothMessageService.class.getSimpleName() + " Line:" + "197" );
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            if ( mConnectThread != null ) {
                Log.i( TAG, "fubar before mConnectThread.cancel() " + BluetoothMessageService.class.getSimpleName() + " Line:" + "202" );
                mConnectThread.cancel();
                mConnectThread = null;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;

        public ConnectThread( BluetoothDevice device ) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                Log.i( TAG, "fubar secure" );
                tmp = device.createRfcommSocketToServiceRecord( MY_UUID );
            } catch ( Exception e ) {
                Log.i( TAG, "fubar create() failed" );
                mBtManager.onBluetoothError( e );
            }
            mmSocket = tmp;
        }

        public void run() {
            setName( "ConnectThread" );

            if ( mBtAdapter == null ) {
                return;
            }

            // cancel device discovery
            mBtAdapter.cancelDiscovery();

            // Make a connection to the BluetoothSocket
            try {
                Log.i( TAG, "fubar blocking connect... " );
                mBtManager.onConnecting();
                synchronized ( mmSocket ) {
                    mmSocket.connect();
                }
                Log.i( TAG, "fubar blocking connect done! " );
            } catch ( Exception e ) {

                mBtManager.onBluetoothError( e );

                if ( mmSocket != null ) {
                    synchronized ( mmSocket ) {
                        try {
                            Log.i( TAG, "fubar before close " + BluetoothMessageService.class.getSimpleName() + " Line:" + "270" );
                            mmSocket.close();
                        } catch ( IOException e2 ) {
                            Log.i( TAG, "fubar unable to close() during connection failure" );
                        }
                    }
                }
                Log.i( TAG, "fubar unable to connect: " + e.getMessage() );
                connectionFailed();
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized ( BluetoothMessageService.this ) {
                mConnectThread = null;
            }

            // Start the connected thread
            try {
                // wait 1s before handing over the socket
                Thread.sleep( 1000 );
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }
            connected( mmSocket, mmDevice );
        }

        public void cancel() {

            if ( mmSocket != null ) {

                synchronized ( mmSocket ) {
                    try {
                        Log.i( TAG, "fubar before close " + BluetoothMessageService.class.getSimpleName() + " Line:" + "302" );
                        mmSocket.close();
                    } catch ( Exception e ) {
                        Log.i( TAG, "fubar close() failed" );
                    }
                }
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread( BluetoothSocket socket ) {
            Log.i( TAG, "fubar create ConnectedThread" );
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = mmSocket.getInputStream();
                tmpOut = mmSocket.getOutputStream();
            } catch ( IOException e ) {
                Log.i( TAG, "fubar temp sockets not created" );
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            Log.i( TAG, "fubar BEGIN mConnectedThread" );
            byte[] buffer = new byte[ 1024 ];
            int bytes;
            String tmpString = "";
            // Keep listening to the InputStream while connected
            try {
                while ( true ) {
                    bytes = mmInStream.read( buffer );
                    if ( bytes < 0 ) throw new IOException( "end of stream" ); // the scanner closed the link
                    String readIn = new String( buffer, 0, bytes, "ISO-8859-1" );
                    if ( readIn.contains( "\u0004" ) ) {
                        while ( readIn.contains( "\u0004" ) ) {

                            // if read was longer than 1 response it's only allowed to take the first characters until delimeter
                            int idx = readIn.indexOf( "\u0004" ) + 1;
                            String response = tmpString + readIn.substring( 0, idx );
                            // handle response....
                            returnResponse( response );

                            // check if something is left an analyze if complete
                            readIn = readIn.substring( idx );
                            tmpString = "";
                        }
                        tmpString = readIn; // keep the not yet terminated rest
                        continue;
                    }
                    tmpString = tmpString + readIn; //aggregate buffer
                }

            } catch ( IOException e ) {
                Log.i( TAG, "fubar disconnected" );
                connectionLost();
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void write( byte[] buffer ) {
            try {
                mmOutStream.write( buffer );
            } catch ( IOException e ) {
                Log.i( TAG, "fubar Exception during write" );
            }

        }

        public void cancel() {
            synchronized ( mmSocket ) {
                try {
                    mmSocket.close();
                } catch ( Exception e ) {
                    Log.i( TAG, "fubar close() of connect socket failed" );
                }
            }
        }

    }

    private ResultHandler.TimeoutListener<String> mTimeoutListener = new ResultHandler.TimeoutListener<String>() {

        @Override
        public void onTimeout( ResultHandler<String> resultHandler ) {
            synchronized ( mHandlerList ) {
                // remove timed out handler
                mHandlerList.remove( resultHandler );
            }
        }
    };

    private String generateMessageId() {
        return UUID.randomUUID().toString().substring( 0, 8 );
    }
}
