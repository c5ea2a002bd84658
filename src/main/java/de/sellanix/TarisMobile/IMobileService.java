package de.sellanix.TarisMobile;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract between the service and its clients. The method set, argument order and
 * transaction codes must stay the same on both sides, or calls are misread.
 */
public interface IMobileService extends IInterface
{
    /**
     * Service-side base class. A concrete service extends it and implements the abstract methods;
     * onTransact turns each incoming transaction into one of those calls.
     */
    public abstract class Stub extends Binder implements IMobileService
    {

        public Stub()
        {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process finds it. The string must match the token the proxies write and the one
            // enforceInterface checks.
            attachInterface(IMobileService.Stub.this, "de.sellanix.TarisMobile.IMobileService");
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process,
         * and otherwise a Proxy that marshals every call across processes.
         */
        public static IMobileService asInterface(IBinder obj)
        {
            IMobileService service;
            if(obj == null)
            {
                service = null;
            } else
            {
                IInterface iin = obj.queryLocalInterface("de.sellanix.TarisMobile.IMobileService");
                // Only a local object that really implements this interface is used directly. A
                // binder from another process yields no local interface and gets wrapped in a
                // Proxy.
                if(iin != null && (iin instanceof IMobileService))
                    service = (IMobileService)iin;
                else
                    service = new IMobileService.Stub.Proxy(obj);
            }
            return service;
        }

        public IBinder asBinder()
        {
            // On the service side the stub is its own binder.
            return IMobileService.Stub.this;
        }

        /**
         * Each case must read the arguments in exactly the order the matching Proxy method writes
         * them, and write the result in the order the Proxy reads it. Any mismatch shifts every
         * later value in the parcel.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            boolean handled = true;
            switch(code)
            {
            case 1: // '\001'
                // Rejects a transaction whose interface token differs from this descriptor, before
                // any argument is read.
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                String driverNumber = data.readString();
                String versionNumber = data.readString();
                // needSSLFiles travels as a plain int and is handed on unchanged. It is not
                // narrowed to a boolean here.
                int needSSLFiles = data.readInt();
                boolean logInResult = logIn(driverNumber, versionNumber, needSSLFiles);
                // The no-exception header must come before the result, because the proxy calls
                // readException before it reads the value. If logIn throws, this line is never
                // reached.
                reply.writeNoException();
                int logInReply;
                // Booleans cross the binder as int 1 or 0.
                if(logInResult)
                    logInReply = 1;
                else
                    logInReply = 0;
                reply.writeInt(logInReply);
                break;

            case 2: // '\002'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                boolean logOutResult = logOut();
                reply.writeNoException();
                int logOutReply;
                if(logOutResult)
                    logOutReply = 1;
                else
                    logOutReply = 0;
                reply.writeInt(logOutReply);
                break;

            case 3: // '\003'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                int statusNum = data.readInt();
                String statusText = data.readString();
                String statusExtras = data.readString();
                int saveValue = data.readInt();
                boolean save;
                // Any nonzero value counts as true, so a caller writing something other than 1
                // still requests saving.
                if(saveValue != 0)
                    save = true;
                else
                    save = false;
                boolean sendStatusResult = sendStatus(statusNum, statusText, statusExtras, save);
                reply.writeNoException();
                int sendStatusReply;
                if(sendStatusResult)
                    sendStatusReply = 1;
                else
                    sendStatusReply = 0;
                reply.writeInt(sendStatusReply);
                break;

            case 4: // '\004'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                boolean sendGetTaxiStandResult = sendGetTaxiStand();
                reply.writeNoException();
                int sendGetTaxiStandReply;
                if(sendGetTaxiStandResult)
                    sendGetTaxiStandReply = 1;
                else
                    sendGetTaxiStandReply = 0;
                reply.writeInt(sendGetTaxiStandReply);
                break;

            case 5: // '\005'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                boolean isLoggedInResult = IsLoggedIn();
                reply.writeNoException();
                int isLoggedInReply;
                if(isLoggedInResult)
                    isLoggedInReply = 1;
                else
                    isLoggedInReply = 0;
                reply.writeInt(isLoggedInReply);
                break;

            case 6: // '\006'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                boolean internetAvailable = isInternetAvailable();
                reply.writeNoException();
                int internetReply;
                if(internetAvailable)
                    internetReply = 1;
                else
                    internetReply = 0;
                reply.writeInt(internetReply);
                break;

            case 7: // '\007'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                boolean gpsAvailable = isGpsAvailable();
                reply.writeNoException();
                int gpsReply;
                if(gpsAvailable)
                    gpsReply = 1;
                else
                    gpsReply = 0;
                reply.writeInt(gpsReply);
                break;

            case 8: // '\b'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                boolean reinitResult = reinit();
                reply.writeNoException();
                int reinitReply;
                if(reinitResult)
                    reinitReply = 1;
                else
                    reinitReply = 0;
                reply.writeInt(reinitReply);
                break;

            case 9: // '\t'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                boolean taxiStandLoggedIn = isTaxiStandLoggedin();
                reply.writeNoException();
                int taxiStandReply;
                if(taxiStandLoggedIn)
                    taxiStandReply = 1;
                else
                    taxiStandReply = 0;
                reply.writeInt(taxiStandReply);
                break;

            case 10: // '\n'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                String taxiStandName = getTaxiStandName();
                reply.writeNoException();
                reply.writeString(taxiStandName);
                break;

            case 11: // '\013'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                String taxiStandDate = getTaxiStandDate();
                reply.writeNoException();
                reply.writeString(taxiStandDate);
                break;

            case 12: // '\f'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                String areaText = data.readString();
                String areaValue = GetAreaValue(areaText);
                reply.writeNoException();
                reply.writeString(areaValue);
                break;

            case 13: // '\r'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                java.util.List<String> areas = GetAreas();
                reply.writeNoException();
                // A null list is written as a null marker, so the proxy's createStringArrayList
                // returns null rather than an empty list.
                reply.writeStringList(areas);
                break;

            case 14: // '\016'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                int currentState = GetCurrentState();
                reply.writeNoException();
                reply.writeInt(currentState);
                break;

            case 15: // '\017'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                // The callback arrives as a binder. If the caller passed a null listener, the
                // binder read here is null.
                IMobileServiceCallback listener = IMobileServiceCallback.Stub.asInterface(data.readStrongBinder());
                String listenerKey = data.readString();
                // The key is the handle removeListener later uses for this registration.
                addListener(listener, listenerKey);
                reply.writeNoException();
                break;

            case 16: // '\020'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                String removeKey = data.readString();
                removeListener(removeKey);
                reply.writeNoException();
                break;

            case 17: // '\021'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                String version = data.readString();
                String filename = data.readString();
                int blocksize = data.readInt();
                int startPos = data.readInt();
                // blocksize and startPos are not range-checked here. Zero, negative or oversized
                // values reach the implementation as sent.
                downloadFile(version, filename, blocksize, startPos);
                reply.writeNoException();
                break;

            case 18: // '\022'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                int faUnId = data.readInt();
                cancelJobNotification(faUnId);
                reply.writeNoException();
                break;

            case 19: // '\023'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                DeleteStatusNotification();
                reply.writeNoException();
                break;

            case 20: // '\024'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                startPlaySound();
                reply.writeNoException();
                break;

            case 21: // '\025'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                stopPlaySound();
                reply.writeNoException();
                break;

            case 22: // '\026'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                String jsonData = data.readString();
                String jobId = data.readString();
                sendJsonData(jsonData, jobId);
                reply.writeNoException();
                break;

            case 23: // '\027'
                data.enforceInterface("de.sellanix.TarisMobile.IMobileService");
                int width = data.readInt();
                int height = data.readInt();
                setDisplaySize(width, height);
                reply.writeNoException();
                break;

            // IBinder.INTERFACE_TRANSACTION, the framework's descriptor query. It carries no
            // interface token, so it skips enforceInterface and answers with the descriptor alone.
            case 1598968902: 
                reply.writeString("de.sellanix.TarisMobile.IMobileService");
                break;

            default:
                // Codes not listed here go to Binder's own handling, which covers the framework
                // transactions and reports other codes as not handled.
                return super.onTransact(code, data, reply, flags);
            }
            // Every listed case counts as handled, whatever the method returned.
            return handled;
        }

        /**
         * The same descriptor appears as a literal throughout Stub and Proxy. Changing it means
         * changing every occurrence, or clients and service stop recognising each other.
         */
        private static final String DESCRIPTOR = "de.sellanix.TarisMobile.IMobileService";
        /**
         * These are the codes used as literals in the switch above and in the Proxy methods; the
         * three must agree. Changing a code breaks any client built with the old numbering, so a
         * new method needs a new, unused number.
         */
        static final int TRANSACTION_DeleteStatusNotification = 19;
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

        private static class Proxy implements IMobileService
        {

            public void DeleteStatusNotification()
                throws RemoteException
            {
                // Parcels come from a shared pool. Both are recycled in finally, so they go back
                // to the pool even when the transaction or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    // Flags 0 make this a two-way call. The thread blocks until the service has
                    // run the method and filled the reply. A dead service process surfaces as a
                    // RemoteException.
                    mRemote.transact(19, data, reply, 0);
                    // Rethrows on this side an exception the service wrote into the reply instead
                    // of the no-exception header.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            public String GetAreaValue(String areaText)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    data.writeString(areaText);
                    mRemote.transact(12, data, reply, 0);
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

            public java.util.List<String> GetAreas()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                java.util.List<String> result;
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(13, data, reply, 0);
                    reply.readException();
                    // Returns null if the service returned a null list.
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
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(14, data, reply, 0);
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
                // Whatever the initial value, a reply of 0 yields false and any other value yields
                // true, the inverse of the 1/0 encoding in onTransact.
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    int replyValue = reply.readInt();
                    if(replyValue != 0)
                        result = true;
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
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    // A null listener is sent as a null binder instead of failing here.
                    IBinder binder = null;
                    if(listener != null)
                        binder = listener.asBinder();
                    // A strong binder reference is sent, so the callback object stays valid for
                    // the service while it holds it.
                    data.writeStrongBinder(binder);
                    data.writeString(key);
                    mRemote.transact(15, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            public IBinder asBinder()
            {
                // Returns the remote binder, not the proxy, so two proxies for the same service
                // compare equal by binder.
                return mRemote;
            }

            public void cancelJobNotification(int FaUnID)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    data.writeInt(FaUnID);
                    mRemote.transact(18, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            public void downloadFile(String Version, String Filename, int Blocksize, int startPos)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    data.writeString(Version);
                    data.writeString(Filename);
                    data.writeInt(Blocksize);
                    data.writeInt(startPos);
                    mRemote.transact(17, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            public String getInterfaceDescriptor()
            {
                return "de.sellanix.TarisMobile.IMobileService";
            }

            public String getTaxiStandDate()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(11, data, reply, 0);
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
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(10, data, reply, 0);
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
                // Starts true and is cleared only on 0, which gives the same 0/nonzero mapping as
                // the methods that start false.
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    int replyValue = reply.readInt();
                    if(replyValue == 0)
                        result = false;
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
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    int replyValue = reply.readInt();
                    if(replyValue == 0)
                        result = false;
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
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    int replyValue = reply.readInt();
                    if(replyValue != 0)
                        result = true;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean logIn(String DriverNumber, String VersionNumber, int needSSLFiles)
                throws RemoteException
            {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    data.writeString(DriverNumber);
                    data.writeString(VersionNumber);
                    // Written after the two strings, matching the read order in case 1 of
                    // onTransact.
                    data.writeInt(needSSLFiles);
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    int replyValue = reply.readInt();
                    if(replyValue == 0)
                        result = false;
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
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    int replyValue = reply.readInt();
                    if(replyValue != 0)
                        result = true;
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
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    int replyValue = reply.readInt();
                    if(replyValue != 0)
                        result = true;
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
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    data.writeString(key);
                    mRemote.transact(16, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            public boolean sendGetTaxiStand()
                throws RemoteException
            {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    int replyValue = reply.readInt();
                    if(replyValue != 0)
                        result = true;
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
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    data.writeString(jsonData);
                    data.writeString(jobID);
                    mRemote.transact(22, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            public boolean sendStatus(int Statusnum, String Statustext, String StatusExtras, boolean save)
                throws RemoteException
            {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    data.writeInt(Statusnum);
                    data.writeString(Statustext);
                    data.writeString(StatusExtras);
                    int saveValue;
                    // Encoded as 1/0. The service side treats any nonzero value as true.
                    if(save)
                        saveValue = 1;
                    else
                        saveValue = 0;
                    data.writeInt(saveValue);
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    int replyValue = reply.readInt();
                    if(replyValue == 0)
                        result = false;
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
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    data.writeInt(width);
                    data.writeInt(height);
                    mRemote.transact(23, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            public void startPlaySound()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(20, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            public void stopPlaySound()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("de.sellanix.TarisMobile.IMobileService");
                    mRemote.transact(21, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return;
            }

            /**
             * Binder of the service, fixed at construction. Every call goes through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
        }

    }


    /**
     * needSSLFiles is an int on the wire, not a boolean, so values other than 0 and 1 pass through
     * unchanged. Returns the service's result as 1/0 converted back to a boolean.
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

    public abstract java.util.List<String> GetAreas()
        throws RemoteException;

    /**
     * @return 	integer, current state value.
     * @throws RemoteException
     */
    public abstract int GetCurrentState()
        throws RemoteException;

    /**
     * key identifies the registration. removeListener(key) undoes it. listener may be null; it
     * then crosses the binder as a null reference.
     */
    public abstract void addListener(IMobileServiceCallback listener, String key)
        throws RemoteException;

    public abstract void removeListener(String key)
        throws RemoteException;

    /**
     * Returns nothing to the caller. Blocksize and startPos are passed as given, with no check.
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

    public abstract void startPlaySound()
        throws RemoteException;

    public abstract void stopPlaySound()
        throws RemoteException;

    public abstract void sendJsonData(String jsonData, String jobID)
        throws RemoteException;

    public abstract void setDisplaySize(int width, int height)
        throws RemoteException;
}
