/*
 * Callback that PostAsyncRequest invokes with the response body, or null, once its request ends.
 */
package cordova.plugin.sumtotal.generic;

public interface OnServerRequestInterface {

    void onCompletion(String result);
    
}
