/*
 * Lets a user change their password. The form is checked locally, then an AsyncTask posts the user
 * id, old and new password, the CHGPASS_REQ command and the stored IMEI to a server and turns the
 * JSON reply into a message. The user id and IMEI are copied from GlobalClass when the screen is
 * created. onPreExecute shows the progress dialog and stops the request when offline,
 * doInBackground sends the form POST with 10 second timeouts, and onPostExecute reads the integer
 * success field: 0 means the old password was not verified, 1 means the password was changed, 3
 * means the account is inactive.
 */
package com.eltato.mavilira;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ChgPassActivity extends AppCompatActivity {
    protected EditText oldPassw;
    private EditText newPassw, newPassw2;
    protected String oldPass, newPass, newPass2;
    /**
     * Copied from GlobalClass in onCreate and sent as the imei form field.
     */
    public String IMEINumber;

    /**
     * Stays empty until onCreate copies the id from GlobalClass.
     */
    public String userID = "";
    private ProgressDialog mProgressDialog;
    /**
     * Set to CHGPASS_REQ just before each request and sent as the procCommand field.
     */
    public String procCommand = "";

    /**
     * The serverUrl system property overrides the endpoint; without it the built-in default is
     * used.
     */
    private final String serverUrl = System.getProperty("serverUrl", "https://vending-service.example/api/update/index.php");
    /**
     * Needs at least one digit, at least one ASCII letter, no whitespace and six or more
     * characters. For example abc123 passes, abcdef fails for lack of a digit, and abc 12 fails on
     * the space.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[0-9])(?=.*[a-zA-Z])(?=\\S+$).{6,}$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chg_pass);

        GlobalClass gc = (GlobalClass) getApplicationContext();

        // One dialog is built here and reused by every request this screen sends.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setTitle("Bilgi!");
        mProgressDialog.setMessage("İşleminiz yapılıyor...");

        oldPassw = findViewById(R.id.oldPass);
        newPassw = findViewById(R.id.newPass);
        newPassw2 = findViewById(R.id.newPass2);
        final Button button = findViewById(R.id.change);

        IMEINumber = gc.getimeiNum();
        userID = gc.getuserID();

        button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // The fields are read on each tap, so the request carries the values
                        // present at that moment.
                        oldPass = oldPassw.getText().toString();
                        newPass = newPassw.getText().toString();
                        newPass2 = newPassw2.getText().toString();

                        // Hiding the keyboard is best effort: getCurrentFocus can return null, and
                        // any exception is swallowed so validation still runs.
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception ignore) {
                        }

                        // All three fields must be non-empty. The checks then run in order, and
                        // the first failure shows its message and stops.
                        if (!oldPass.equals("") && !newPass.equals("") && !newPass2.equals("")) {

                            // A length of 5 or less gets its own message here, before the pattern
                            // check, which would also reject it.
                            if (newPass.length() <= 5) {
                                Toast.makeText(ChgPassActivity.this, "Şifre karakter sayısı 5'den büyük olmalı.", Toast.LENGTH_LONG).show();
                                return;
                            }

                            if (newPass.isEmpty()) {
                                Toast.makeText(ChgPassActivity.this, "Şifre alanı boş olamaz!", Toast.LENGTH_LONG).show();
                                return;
                            }

                            if ( !PASSWORD_PATTERN.matcher(newPass).matches()) {
                                Toast.makeText(ChgPassActivity.this, "Şifre çok zayıf!", Toast.LENGTH_LONG).show();
                                return;
                            }


                            // Equality with the repeated entry is checked last, so a weak password
                            // is reported even when the two entries also differ.
                            if (!newPass.equals(newPass2)) {
                                Toast.makeText(ChgPassActivity.this, "Yeni Şifre ve Yeni Şifre Tekrarı aynı değil.", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // A new task is created on each tap because an AsyncTask instance can
                            // run only once. The argument order must match the params indexes used
                            // in doInBackground.
                            AsyncDataClass asyncRequestObject = new AsyncDataClass();
                            procCommand = "CHGPASS_REQ";
                            asyncRequestObject.execute(serverUrl, userID, oldPass, newPass, procCommand, IMEINumber);

                        } else {
                            Toast.makeText(ChgPassActivity.this, "Şifre alanları boş olamaz.", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
        );
    }

    /**
     * Returns the success field of the reply, or 0 when the reply is not valid JSON or has no such
     * field. The caller shows that case the same way as an unverified old password.
     */
    private int returnParsedJsonObject(String result){

        int login = 0;
        JSONObject resultObject = null;

        try {
            resultObject = new JSONObject(result);
            login = resultObject.getInt("success");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return login;
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Takes, in order, the url, user id, old password, new password, command and IMEI. Returns the
     * raw response body, or an empty string on failure.
     */
    private class AsyncDataClass extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute (){
            super.onPreExecute();
            mProgressDialog.show();
            // onPreExecute runs on the UI thread. When offline, it shows a message, cancels the
            // request and closes the screen.
            if (isOnline()==false){
                Toast.makeText(getBaseContext(), "İnternet bağlantısı yok!", Toast.LENGTH_LONG).show();
                mProgressDialog.dismiss();
                // Cancelling here, in onPreExecute, means onPostExecute is not called for this
                // task.
                cancel(true);
                finish();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // The connection and read timeouts are both 10000 ms, so a silent server ends the
            // request after about ten seconds of waiting at either stage.
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);
            // Nagle's algorithm is turned off so the small form body is sent at once.
            HttpConnectionParams.setTcpNoDelay(httpParameters, true);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(params[0]);

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
                nameValuePairs.add(new BasicNameValuePair("userID", params[1]));
                nameValuePairs.add(new BasicNameValuePair("oldpass", params[2]));
                nameValuePairs.add(new BasicNameValuePair("newpass", params[3]));
                nameValuePairs.add(new BasicNameValuePair("procCommand", params[4]));
                nameValuePairs.add(new BasicNameValuePair("imei", params[5]));
                // The five pairs are encoded as an application/x-www-form-urlencoded body.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Making HTTP Request
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                // The whole body is read and returned with its line breaks dropped, which a single
                // JSON object tolerates.
                StringBuilder sb = inputStreamToString(content);
                return sb.toString();

            } catch (ClientProtocolException e) {
                // writing exception to log in case of emergency
                e.printStackTrace();

            } catch (IOException e) {
                // writing exception to log in case of emergency
                e.printStackTrace();
            } finally {
                // Runs on both the success path and the error path, after the body has been read,
                // and releases the client's connections.
                httpClient.getConnectionManager().shutdown();
            }
            // An empty string is the failure signal that onPostExecute reports as a server
            // connection error.
            return "";
        }

        /**
         * Joins every line without separators; if a read fails partway, whatever was read so far
         * is returned.
         */
        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return answer;
        }


        /**
         * Closes the progress dialog, then maps the reply: an empty reply means a connection
         * error, otherwise the success code picks the message, and codes 1 and 3 also close the
         * screen.
         */
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            int errCode;
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }

            System.out.println("Resulted Value: " + result);

            if(result.equals("") || result == null){
                Toast.makeText(ChgPassActivity.this, "Server bağlantı hatası!", Toast.LENGTH_LONG).show();
                return;
            }

            // Example: a reply of {"success":1} gives 1, so the changed message shows and the
            // activity finishes; a code such as 2 matches no branch, so no message appears and the
            // screen stays open.
            errCode = returnParsedJsonObject(result);
            if (errCode==0){
                Toast.makeText(ChgPassActivity.this, "Eski şifreniz doğrulnamadı! Tekrar deneyin.", Toast.LENGTH_LONG).show();
                return;
            }
            else if (errCode==1){
                Toast.makeText(ChgPassActivity.this, "Şifreniz değiştirildi. Yeni şifrenizle tekrar giriş yapınız.", Toast.LENGTH_LONG).show();
                finish();
            }
            else if (errCode==3 ){
                Toast.makeText(ChgPassActivity.this, "Hesabınız aktif değil.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
