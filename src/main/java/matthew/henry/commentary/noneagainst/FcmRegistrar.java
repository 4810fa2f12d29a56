/*
 * Sends the device's messaging token and a profile of the install to the app's server on a
 * background thread. sendRegistration starts a RegistrationTask. Its doInBackground builds an
 * https URL from the server_url resource, packs the token, app, locale, purchase, social and
 * device flags into JSON, and posts it. onPostExecute gives the response body to the callback only
 * when one was read. Any exception is printed and leads to null, so the callback is skipped.
 */
package matthew.henry.commentary.noneagainst;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Locale;

import matthew.henry.commentary.AppHelper;
import matthew.henry.commentary.JephthahSignify;
import matthew.henry.commentary.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public enum FcmRegistrar {

    INSTANCE;

    /**
     * Each call starts a new task. AsyncTask must be executed on the main thread, which is where
     * the Firebase success listener in ArmorbearerHear runs by default.
     */
    void sendRegistration(final String regid, StringCallback callback){
        new RegistrationTask(regid, callback).execute();
    }

    static class RegistrationTask extends AsyncTask<String, Void, String> {

        /**
         * The token comes in through the constructor, and the varargs of doInBackground are not
         * read.
         */
        private final String token;
        private final StringCallback callback;

        RegistrationTask(String token, StringCallback callback) {
            this.token = token;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... args) {

            final AppHelper settings = AppHelper.INSTANCE;
            final Context context = JephthahSignify.getAppContext();

            // Reads the preferences file "BiblePreferences" in private mode (0).
            SharedPreferences prefs = context.getSharedPreferences("BiblePreferences", 0);
            String billing = prefs.getString("purchaseInfo", "");
            int removeAds = prefs.getInt("removeAds", 0);
            String serverUrl = context.getResources().getString(R.string.server_url) + "push";
            if(!serverUrl.endsWith("\\") && !serverUrl.endsWith("/")){
                serverUrl += "/";
            }
            if(serverUrl.startsWith("http://")){
                serverUrl = "https://" + serverUrl.substring("http://".length());
            }else if(!serverUrl.startsWith("https://")){
                serverUrl = "https://" + serverUrl;
            }

            JSONObject jsonDevice = new JSONObject();

            try {
                jsonDevice.put("gcm_regid", token);
                jsonDevice.put("name", settings.getAppName());
                jsonDevice.put("package", context.getPackageName());
                jsonDevice.put("version", settings.getVersion());
                jsonDevice.put("language", Locale.getDefault().toString());
                jsonDevice.put("country", settings.getCountry(context));
                jsonDevice.put("ver_code", settings.getVersionCode(context));
                jsonDevice.put("ver_name", settings.getVersionName(context));
                jsonDevice.put("source", settings.getSource(context));
                jsonDevice.put("billing", billing);
                // Social flags 1 to 5 are sent under the keys fb, tw, ig, wa and ch, in that
                // order.
                jsonDevice.put("fb", settings.getSocialFlag(1, context));
                jsonDevice.put("tw", settings.getSocialFlag(2, context));
                jsonDevice.put("ig", settings.getSocialFlag(3, context));
                jsonDevice.put("wa", settings.getSocialFlag(4, context));
                jsonDevice.put("ch", settings.getSocialFlag(5, context));
                jsonDevice.put("ads", removeAds);
                jsonDevice.put("uid", settings.getUid(context));
                // Sends "0" when no install referrer has been stored.
                jsonDevice.put("ref", prefs.getString("installReferer", "0"));
                jsonDevice.put("debug", settings.isDebug(context) ? 1 : 0);
                jsonDevice.put("emulator", settings.isEmulator(context) ? 1 : 0);

                final HttpParams httpParams = new BasicHttpParams();
                // Connecting and waiting for data are each limited to 10 seconds.
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
                HttpClient httpclient = new DefaultHttpClient(httpParams);

                final StringEntity params = new StringEntity(jsonDevice.toString());
                params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                String url = serverUrl + "api-user/";
                HttpPost httppost = new HttpPost(url);
                httppost.setEntity(params);
                HttpResponse response = httpclient.execute(httppost);
                // Stays null if reading the body fails, and that null is returned.
                String responseStr = null;
                try {
                    responseStr = EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return responseStr;


            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread and ignores a null response, so the callback sees only
            // bodies that were read.
            if (response != null)
                callback.onSuccess(response);
        }
    }
}
