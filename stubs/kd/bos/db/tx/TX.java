// Stand-in for the host platform's transactions: a snapshot of the store, restored on rollback.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
