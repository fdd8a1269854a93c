/*
 * Stand-in for the IabResult class of Google Play's in-app billing helper, which the app keeps
 * in this package but which talks to the Play Store's billing service, absent here. Written from
 * the app's calls (PurchaseConsumer, PointListActivity): a response code and its message.
 */
package k.k.zerob.nailzerob.billing;

public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(final int response, final String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
