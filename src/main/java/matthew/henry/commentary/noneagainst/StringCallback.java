/*
 * Receives the non-null response body of a completed FcmRegistrar request.
 */
package matthew.henry.commentary.noneagainst;

interface StringCallback {

    void onSuccess(String response);

}
