/*
 * Defines a Binder IPC contract through which a client process drives a remote service: login and
 * logout, status sending, connectivity and GPS checks, area lookups, listener registration, file
 * download, notification and sound control, and JSON and display-size messages. A client passes
 * the service's IBinder to Stub.asInterface and receives one of two things: the service object
 * itself when it runs in the same process, or a Proxy that packs each call into a Parcel. The
 * Proxy writes the interface token, the arguments and a transaction code, then blocks in transact
 * until the reply arrives. On the service side, Stub.onTransact maps the code back to a method,
 * reads the arguments in the same order and calls the concrete implementation, then writes a
 * no-exception header and any result. Client and service builds must agree on the descriptor
 * string, the transaction codes and the argument order of every method.
 */
package de.sellanix.TarisMobile;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because a call through the Proxy can fail in transport,
 * for instance when the service process has died. Calls on a local Stub subclass go straight to
 * the implementation.
 */
public interface IMobileService extends IInterface
{
    /**
     * A service extends this class and implements the abstract methods. The Binder framework then
     * delivers incoming remote calls to onTransact, which unpacks them into those methods.
     */
    public abstract class Stub extends Binder implements IMobileService
    {

        public Stub()
        {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface recognise it. Callers in the same process then get the object itself
            // rather than a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the object itself when the binder lives in
         * this process and was registered under DESCRIPTOR. Otherwise it returns a new Proxy on
         * each call.
         */
        public static IMobileService asInterface(IBinder obj)
        {
            IMobileService service;
            if(obj == null)
            {
                service = null;
            } else
            {
                // queryLocalInterface returns an object only for a binder in this process whose
                // attached descriptor matches. For a remote binder it yields null, which leads to
                // the Proxy branch.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // The instanceof test guards the cast in case the attached object is not of this
                // type.
                if(iin != null && (iin instanceof IMobileService))
                    service = (IMobileService)iin;
                else
                    service = new Proxy(obj);
            }
            return service;
        }

        /**
         * On the service side the Stub is itself the Binder, so it returns itself. Proxy.asBinder
         * instead returns the remote binder it wraps.
         */
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Runs for each incoming remote call, normally on a Binder thread of the service process,
         * so implementations may be entered from several threads at once. Every case checks the
         * token and reads arguments in exactly the order the matching Proxy method wrote them. It
         * then calls the implementation and writes the no-exception header that
         * Proxy.readException consumes before any result. Returning true marks the call as
         * handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            // The cases run in code order from 1 to 23. The switch matches by value, though, so a
            // new case may go anywhere.
            switch(code)
            {
            case TRANSACTION_logIn:
                // enforceInterface reads the token the Proxy wrote first and throws if it is not
                // DESCRIPTOR. A parcel built for another interface is therefore rejected before
                // any argument is read.
                data.enforceInterface(DESCRIPTOR);
                String driverNumber = data.readString();
                String versionNumber = data.readString();
                // needSSLFiles travels as a plain int and reaches logIn unchanged, unlike the
                // boolean values, which are reduced to 1 or 0.
                int needSSLFiles = data.readInt();
                boolean logInResult = logIn(driverNumber, versionNumber, needSSLFiles);
                // The header must come before the result, because the Proxy calls readException
                // before readInt. Reversing these two writes would make the client read the result
                // as the header.
                reply.writeNoException();
                // Booleans go over the wire as ints, true as 1 and false as 0, and the Proxy turns
                // them back with readInt() != 0.
                reply.writeInt(logInResult ? 1 : 0);
                break;

            case TRANSACTION_logOut:
                data.enforceInterface(DESCRIPTOR);
                boolean logOutResult = logOut();
                reply.writeNoException();
                reply.writeInt(logOutResult ? 1 : 0);
                break;

            case TRANSACTION_sendStatus:
                data.enforceInterface(DESCRIPTOR);
                int statusNum = data.readInt();
                String statusText = data.readString();
                String statusExtras = data.readString();
                // Any nonzero int is read as true here; the Proxy only ever sends 1 or 0.
                boolean save = data.readInt() != 0;
                boolean sendStatusResult = sendStatus(statusNum, statusText, statusExtras, save);
                reply.writeNoException();
                reply.writeInt(sendStatusResult ? 1 : 0);
                break;

            case TRANSACTION_sendGetTaxiStand:
                data.enforceInterface(DESCRIPTOR);
                boolean sendGetTaxiStandResult = sendGetTaxiStand();
                reply.writeNoException();
                reply.writeInt(sendGetTaxiStandResult ? 1 : 0);
                break;

            case TRANSACTION_IsLoggedIn:
                data.enforceInterface(DESCRIPTOR);
                boolean isLoggedInResult = IsLoggedIn();
                reply.writeNoException();
                reply.writeInt(isLoggedInResult ? 1 : 0);
                break;

            case TRANSACTION_isInternetAvailable:
                data.enforceInterface(DESCRIPTOR);
                boolean internetAvailable = isInternetAvailable();
                reply.writeNoException();
                reply.writeInt(internetAvailable ? 1 : 0);
                break;

            case TRANSACTION_isGpsAvailable:
                data.enforceInterface(DESCRIPTOR);
                boolean gpsAvailable = isGpsAvailable();
                reply.writeNoException();
                reply.writeInt(gpsAvailable ? 1 : 0);
                break;

            case TRANSACTION_reinit:
                data.enforceInterface(DESCRIPTOR);
                boolean reinitResult = reinit();
                reply.writeNoException();
                reply.writeInt(reinitResult ? 1 : 0);
                break;

            case TRANSACTION_isTaxiStandLoggedin:
                data.enforceInterface(DESCRIPTOR);
                boolean taxiStandLoggedIn = isTaxiStandLoggedin();
                reply.writeNoException();
                reply.writeInt(taxiStandLoggedIn ? 1 : 0);
                break;

            case TRANSACTION_getTaxiStandName:
                data.enforceInterface(DESCRIPTOR);
                String taxiStandName = getTaxiStandName();
                reply.writeNoException();
                // writeString accepts null, so a null name from the implementation reaches the
                // client as null through readString.
                reply.writeString(taxiStandName);
                break;

            case TRANSACTION_getTaxiStandDate:
                data.enforceInterface(DESCRIPTOR);
                String taxiStandDate = getTaxiStandDate();
                reply.writeNoException();
                reply.writeString(taxiStandDate);
                break;

            case TRANSACTION_GetAreaValue:
                data.enforceInterface(DESCRIPTOR);
                String areaText = data.readString();
                String areaValue = GetAreaValue(areaText);
                reply.writeNoException();
                reply.writeString(areaValue);
                break;

            case TRANSACTION_GetAreas:
                data.enforceInterface(DESCRIPTOR);
                List<String> areas = GetAreas();
                reply.writeNoException();
                // The list is written as a count followed by its strings. Proxy.GetAreas rebuilds
                // it with createStringArrayList, so a remote client receives a new list, not the
                // service's instance.
                reply.writeStringList(areas);
                break;

            case TRANSACTION_GetCurrentState:
                data.enforceInterface(DESCRIPTOR);
                int currentState = GetCurrentState();
                reply.writeNoException();
                // The state int is passed unchanged; its meaning is left to the implementation.
                reply.writeInt(currentState);
                break;

            case TRANSACTION_addListener:
                data.enforceInterface(DESCRIPTOR);
                // The listener arrives as a binder and is wrapped with the callback type's own
                // asInterface, giving the service an object it can call back into the client
                // through.
                IMobileServiceCallback listener = IMobileServiceCallback.Stub.asInterface(data.readStrongBinder());
                // The key is read after the binder because Proxy.addListener writes them in that
                // order; removeListener later takes the same key.
                String listenerKey = data.readString();
                addListener(listener, listenerKey);
                // Void methods still write the header, so the client's readException has something
                // to consume and a service-side exception can be reported.
                reply.writeNoException();
                break;

            case TRANSACTION_removeListener:
                data.enforceInterface(DESCRIPTOR);
                String removeKey = data.readString();
                // Only the key crosses the wire here, so the implementation must find the listener
                // by the string given earlier to addListener.
                removeListener(removeKey);
                reply.writeNoException();
                break;

            case TRANSACTION_downloadFile:
                data.enforceInterface(DESCRIPTOR);
                String version = data.readString();
                String filename = data.readString();
                int blocksize = data.readInt();
                int startPos = data.readInt();
                // The four values are read in the order Proxy.downloadFile writes them: two
                // strings, then block size, then start position. Both trailing values are ints, so
                // swapping them on one side would raise no error and would silently exchange them.
                downloadFile(version, filename, blocksize, startPos);
                reply.writeNoException();
                break;

            case TRANSACTION_cancelJobNotification:
                data.enforceInterface(DESCRIPTOR);
                int faUnId = data.readInt();
                cancelJobNotification(faUnId);
                reply.writeNoException();
                break;

            case TRANSACTION_DeleteStatusNotification:
                data.enforceInterface(DESCRIPTOR);
                DeleteStatusNotification();
                reply.writeNoException();
                break;

            case TRANSACTION_startPlaySound:
                data.enforceInterface(DESCRIPTOR);
                startPlaySound();
                reply.writeNoException();
                break;

            case TRANSACTION_stopPlaySound:
                data.enforceInterface(DESCRIPTOR);
                stopPlaySound();
                reply.writeNoException();
                break;

            case TRANSACTION_sendJsonData:
                data.enforceInterface(DESCRIPTOR);
                String jsonData = data.readString();
                String jobId = data.readString();
                sendJsonData(jsonData, jobId);
                reply.writeNoException();
                break;

            case TRANSACTION_setDisplaySize:
                data.enforceInterface(DESCRIPTOR);
                int width = data.readInt();
                int height = data.readInt();
                // width is read before height, as Proxy.setDisplaySize writes them. Swapping the
                // two int reads would not fail but would transpose the dimensions.
                setDisplaySize(width, height);
                reply.writeNoException();
                break;

            // The framework's descriptor query. It carries no interface token, so it skips
            // enforceInterface and answers with the descriptor alone.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                break;

            default:
                // Other codes go to Binder.onTransact, which handles framework-reserved
                // transactions and returns false for codes it does not know.
                return super.onTransact(code, data, reply, flags);
            }
            // Reached only after a matched case; the INTERFACE_TRANSACTION case also ends here.
            return true;
        }

        /**
         * Stub and Proxy both use it. Changing it makes clients and service built with the old
         * value stop recognising each other.
         */
        private static final String DESCRIPTOR = "de.sellanix.TarisMobile.IMobileService";
        /**
         * The codes the switch above and the Proxy methods use. Changing a code breaks any client
         * built with the old numbering, so a new method needs a new, unused number.
         */
        static final int TRANSACTION_DeleteStatusNotification = 19;
        /**
         * The 23 codes cover 1 through 23, each used once, so the next method would take 24. They
         * are declared in name order, not number order, so scan the whole block before picking
         * one.
         */
        static final int TRANSACTION_GetAreaValue = 12;
        static final int TRANSACTION_GetAreas = 13;
        static final int TRANSACTION_GetCurrentState = 14;
        static final int TRANSACTION_IsLoggedIn = 5;
        static final int TRANSACTION_addListener = 15;
        static final int TRANSACTION_cancelJobNotification = 18;
        static final int TRANSACTION_downloadFile = 17;
        static final int TRANSACTION_getTaxiStandDate = 11;
        static final int TRANSACTION_getTaxiStandName = 10;
        static final int TRANSACTION_isGpsAvailable = 7;
        static final int TRANSACTION_isInternetAvailable = 6;
        static final int TRANSACTION_isTaxiStandLoggedin = 9;
        /**
         * 1 equals IBinder.FIRST_CALL_TRANSACTION, the lowest code the framework leaves to
         * application methods.
         */
        static final int TRANSACTION_logIn = 1;
        static final int TRANSACTION_logOut = 2;
        static final int TRANSACTION_reinit = 8;
        static final int TRANSACTION_removeListener = 16;
        static final int TRANSACTION_sendGetTaxiStand = 4;
        static final int TRANSACTION_sendJsonData = 22;
        static final int TRANSACTION_sendStatus = 3;
        static final int TRANSACTION_setDisplaySize = 23;
        static final int TRANSACTION_startPlaySound = 20;
        static final int TRANSACTION_stopPlaySound = 21;

        /**
         * Client-side implementation that turns each interface call into a blocking transaction on
         * the wrapped remote binder. Each method obtains data and reply parcels and writes
         * DESCRIPTOR, then the arguments. It transacts with flags 0, calls readException and reads
         * any result, and recycles both parcels in finally.
         */
        private static class Proxy implements IMobileService
        {

            public void DeleteStatusNotification()
                throws RemoteException
            {
                // Parcels come from a shared pool through obtain. Each one taken must be recycled,
                // which the finally block ensures even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    // The token must be written first, because onTransact's enforceInterface reads
                    // it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: transact returns only after the service's
                    // onTransact has filled the reply.
                    mRemote.transact(TRANSACTION_DeleteStatusNotification, data, reply, 0);
                    // readException consumes the header written by writeNoException. If the
                    // service wrote an exception instead, it is rethrown here in the client.
                    reply.readException();
                }
                finally
                {
                    // Both parcels go back to the pool whether the call succeeded or threw; the
                    // order of the two recycle calls has no effect.
                    reply.recycle();
                    data.recycle();
                }
            }

            public String GetAreaValue(String areaText)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(areaText);
                    mRemote.transact(TRANSACTION_GetAreaValue, data, reply, 0);
                    reply.readException();
                    // The result is read inside the try, before recycling, because a recycled
                    // parcel can be handed out again and its contents no longer hold.
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public List<String> GetAreas()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<String> result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_GetAreas, data, reply, 0);
                    reply.readException();
                    // createStringArrayList builds a new ArrayList from the count and strings that
                    // writeStringList wrote in onTransact.
                    result = reply.createStringArrayList();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int GetCurrentState()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_GetCurrentState, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean IsLoggedIn()
                throws RemoteException
            {
                // A reply of 0 yields false and any other value yields true, the inverse of the
                // 1/0 encoding in onTransact.
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_IsLoggedIn, data, reply, 0);
                    reply.readException();
                    // Same decoding as the other boolean methods: any nonzero int becomes true.
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void addListener(IMobileServiceCallback listener, String key)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is accepted and sent as a null binder, rather than failing
                    // on a call to asBinder.
                    IBinder binder = null;
                    if(listener != null)
                        binder = listener.asBinder();
                    // writeStrongBinder passes a reference to the listener's binder, not a copy of
                    // the object, so the service can call it later across processes.
                    data.writeStrongBinder(binder);
                    data.writeString(key);
                    mRemote.transact(TRANSACTION_addListener, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns the wrapped remote binder. Passing this Proxy's binder to Stub.asInterface
             * again yields a new Proxy around the same binder.
             */
            public IBinder asBinder()
            {
                return mRemote;
            }

            public void cancelJobNotification(int FaUnID)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(FaUnID);
                    mRemote.transact(TRANSACTION_cancelJobNotification, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void downloadFile(String Version, String Filename, int Blocksize, int startPos)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(Version);
                    data.writeString(Filename);
                    data.writeInt(Blocksize);
                    data.writeInt(startPos);
                    mRemote.transact(TRANSACTION_downloadFile, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Reports the same DESCRIPTOR the Stub answers with for INTERFACE_TRANSACTION, without
             * a call to the service.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public String getTaxiStandDate()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTaxiStandDate, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String getTaxiStandName()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTaxiStandName, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean isGpsAvailable()
                throws RemoteException
            {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isGpsAvailable, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean isInternetAvailable()
                throws RemoteException
            {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isInternetAvailable, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean isTaxiStandLoggedin()
                throws RemoteException
            {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isTaxiStandLoggedin, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * The boolean reply uses the same 1/0 encoding as IsLoggedIn. A RemoteException, not
             * false, signals that the call itself failed.
             */
            public boolean logIn(String DriverNumber, String VersionNumber, int needSSLFiles)
                throws RemoteException
            {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(DriverNumber);
                    data.writeString(VersionNumber);
                    // Written after the two strings, matching the read order in the logIn case of
                    // onTransact.
                    data.writeInt(needSSLFiles);
                    mRemote.transact(TRANSACTION_logIn, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean logOut()
                throws RemoteException
            {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_logOut, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean reinit()
                throws RemoteException
            {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_reinit, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void removeListener(String key)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    mRemote.transact(TRANSACTION_removeListener, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean sendGetTaxiStand()
                throws RemoteException
            {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_sendGetTaxiStand, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void sendJsonData(String jsonData, String jobID)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(jsonData);
                    data.writeString(jobID);
                    mRemote.transact(TRANSACTION_sendJsonData, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * save is sent as 1 or 0 after the other three arguments, matching the read order in
             * the sendStatus case of onTransact.
             */
            public boolean sendStatus(int Statusnum, String Statustext, String StatusExtras, boolean save)
                throws RemoteException
            {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(Statusnum);
                    data.writeString(Statustext);
                    data.writeString(StatusExtras);
                    data.writeInt(save ? 1 : 0);
                    mRemote.transact(TRANSACTION_sendStatus, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void setDisplaySize(int width, int height)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(width);
                    data.writeInt(height);
                    mRemote.transact(TRANSACTION_setDisplaySize, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void startPlaySound()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_startPlaySound, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopPlaySound()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopPlaySound, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The remote binder every transact in this class goes through; it is set once, in the
             * constructor.
             */
            private IBinder mRemote;

            /**
             * Proxy is private to the Stub, and the only code that creates one is asInterface, for
             * a non-null binder that is not local to this process.
             */
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
        }

    }


    /**
     * onTransact encodes the result as an int, so a remote caller sees exactly the boolean
     * returned here.
     */
    public abstract boolean logIn(String DriverNumber, String VersionNumber, int needSSLFiles)
        throws RemoteException;

    public abstract boolean logOut()
        throws RemoteException;

    /**
     * @param: Statusnum, int, Status to send, num based
     * @param:  Statustext, string, info text sent with the status
     * @param: StatusExtras, string, extra status values
     * @param: save, bool
     * @throws RemoteException 
     */
    public abstract boolean sendStatus(int Statusnum, String Statustext, String StatusExtras, boolean save)
        throws RemoteException;

    public abstract boolean sendGetTaxiStand()
        throws RemoteException;

    public abstract boolean IsLoggedIn()
        throws RemoteException;

    public abstract boolean isInternetAvailable()
        throws RemoteException;

    public abstract boolean isGpsAvailable()
        throws RemoteException;

    public abstract boolean reinit()
        throws RemoteException;

    public abstract boolean isTaxiStandLoggedin()
        throws RemoteException;

    public abstract String getTaxiStandName()
        throws RemoteException;

    public abstract String getTaxiStandDate()
        throws RemoteException;

    public abstract String GetAreaValue(String areaText)
        throws RemoteException;

    /**
     * A remote client receives a copy built by createStringArrayList. A local client obtained
     * through asInterface gets the returned instance itself.
     */
    public abstract List<String> GetAreas()
        throws RemoteException;

    /**
     * @return 	integer, current state value.
     * @throws RemoteException
     */
    public abstract int GetCurrentState()
        throws RemoteException;

    /**
     * The key is the only handle removeListener takes, so callers must keep it to unregister the
     * listener.
     */
    public abstract void addListener(IMobileServiceCallback listener, String key)
        throws RemoteException;

    public abstract void removeListener(String key)
        throws RemoteException;

    /**
     * Returns nothing to the caller, so the outcome of the download cannot come back through this
     * method's reply.
     */
    public abstract void downloadFile(String Version, String Filename, int Blocksize, int startPos)
        throws RemoteException;

    /**
     * @param FaUnID	int, id of the job.
     * @throws RemoteException
     */
    public abstract void cancelJobNotification(int FaUnID)
        throws RemoteException;

    public abstract void DeleteStatusNotification()
        throws RemoteException;

    /**
     * Neither sound method takes arguments or returns a result. The Proxy still waits for the
     * service to finish each call, because it transacts with flag 0.
     */
    public abstract void startPlaySound()
        throws RemoteException;

    public abstract void stopPlaySound()
        throws RemoteException;

    /**
     * Both strings cross the parcel as text with no parsing on either side of this interface,
     * jsonData first.
     */
    public abstract void sendJsonData(String jsonData, String jobID)
        throws RemoteException;

    /**
     * width goes on the wire before height, the order onTransact reads them.
     */
    public abstract void setDisplaySize(int width, int height)
        throws RemoteException;
}
