// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.db.tx;

/**
 * Told how the transaction it was added to ended.
 */
public interface CommitListener {

    void onCommitted();

    void onRollbacked();
}
