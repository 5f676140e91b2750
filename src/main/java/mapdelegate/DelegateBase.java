package mapdelegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Wraps a connection to the target IBinder with a helper class implementing the desired interface.
 */
public class DelegateBase implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected DelegateBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    /**
     * Create a new parcel and write the RPC header to it.
     */
    protected final Parcel newParcel() {
        Parcel parcel = Parcel.obtain();
        // The remote side checks this token before reading any arguments, so every call parcel
        // must begin with it.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * Sends the call and recycles both the data and the reply parcel. Use this method only for the remote calls that
     * we expect to get no data back from (except errors, hence readException()).
     *
     * @param methodID  method code, a small integer that identifies this method among those exposed by the remote
     *                  service.
     * @param parcel the data Parcel.
     */
    protected final void transact(int methodID, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 makes the call synchronous, so the reply is complete before readException
            // runs.
            binder.transact(methodID, parcel, reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException();
        } finally {
            // The data parcel is recycled here, so a caller must not touch it after passing it in.
            parcel.recycle();
            reply.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Sends the call and returns the reply parcel without recycling it; the caller has to recycle it.
     * A RemoteException is rethrown without being declared.
     *
     * @return the reply parcel.
     */
    protected final Parcel transactForParcel(int methodID, Parcel parcel) {
        // Also recycles the data parcel. The caller must read the reply in the order the remote
        // wrote it, then recycle it.
        try {
            Parcel reply = Parcel.obtain();
            try {
                binder.transact(methodID, parcel, reply, 0);
                reply.readException();
            } catch (RuntimeException | RemoteException e) {
                reply.recycle();
                throw e;
            } finally {
                parcel.recycle();
            }
            return reply;
        } catch (RemoteException e) {
            // Lets getters throw RemoteException without declaring it.
            throw DelegateBase.<RuntimeException>rethrowUnchecked(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
