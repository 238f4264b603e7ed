package tv.belsario.utils;

/**
 * Answer of an asynchronous command: exactly one of the two is called.
 */
public interface ICommandCallback<T> {

    void onSuccess(T result);

    /**
     * From Command this gets the last attempt's error or EXCEEDED_TIMEOUT.
     */
    void onFailure(BelsarioError error);
}
