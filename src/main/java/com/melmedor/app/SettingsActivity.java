/*
 * Drives a settings screen of on/off switches for notification topics, grouped as jobs, tenders
 * and scholarships, plus one smart-notification switch. At creation it reads the private "MyPrefs"
 * store and sets each switch's checked state. For the three group switches it also sets whether
 * their child switches are enabled. Each tap then writes "1" or "0" under the switch's key to that
 * store. Every tap except the smart-notification one also POSTs the same key and value, with the
 * device's messaging token, to a settings endpoint through a shared Volley queue. A group switch
 * turned off greys out its children but keeps their stored values.
 */
package com.melmedor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the shared preference handle as its only instance state; every helper below reads or
 * writes through it, so it must be set in onCreate before any helper runs.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Log tag used by every Log.d call in this activity.
     */
    public static final String TAG = "Setting Fragment";
    /**
     * Assigned in onCreate and read by update_switches and update_sharedpreferences; it is null
     * until then.
     */
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Shows the toolbar's up arrow, whose taps arrive in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Opens the private preference file whose keys match the ones sent to the server, for
        // example "jobsicle" or "sun_tenders", each holding the string "1" or "0".
        sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        final Switch switch_smart_noti = findViewById(R.id.switch_smart_noti);
        final Switch switch_jobs = findViewById(R.id.switch_jobs);
        final Switch switch_job_jobsicle = findViewById(R.id.switch_job_jobsicle);
        final Switch switch_job_maldives = findViewById(R.id.switch_job_maldives);
        final Switch switch_career_maldives = findViewById(R.id.switch_career_maldives);
        final Switch switch_job_ibay = findViewById(R.id.switch_job_ibay);
        final Switch switch_job_offer = findViewById(R.id.switch_job_offer);
        final Switch switch_jobmv = findViewById(R.id.switch_jobmv);
        final Switch switch_job_sun = findViewById(R.id.switch_job_sun);
        final Switch switch_job_mihaaruconnect = findViewById(R.id.switch_job_mihaaruconnect);
        final Switch switch_job_avas = findViewById(R.id.switch_job_avas);
        final Switch switch_job_vazeefamv = findViewById(R.id.switch_job_vazeefamv);
        final Switch switch_job_gazette = findViewById(R.id.switch_job_gazette);
        // Gathers the eleven job child switches so update_switches can enable or disable them
        // together when it restores the "jobs" key.
        ArrayList<Switch> jobs_switches = new ArrayList<>();
        jobs_switches.add(switch_job_jobsicle);
        jobs_switches.add(switch_job_ibay);
        jobs_switches.add(switch_job_maldives);
        jobs_switches.add(switch_career_maldives);
        jobs_switches.add(switch_job_sun);
        jobs_switches.add(switch_job_mihaaruconnect);
        jobs_switches.add(switch_job_avas);
        jobs_switches.add(switch_job_vazeefamv);
        jobs_switches.add(switch_job_gazette);
        jobs_switches.add(switch_job_offer);
        jobs_switches.add(switch_jobmv);

        final Switch switch_tenders = findViewById(R.id.switch_tenders);
        final Switch switch_tender_sun = findViewById(R.id.switch_tender_sun);
        final Switch switch_tender_mihaaruconnect = findViewById(R.id.switch_tender_mihaaruconnect);
        final Switch switch_tender_avas = findViewById(R.id.switch_tender_avas);
        final Switch switch_tender_gazette = findViewById(R.id.switch_tender_gazette);
        // The four tender child switches, toggled as a group when the "tenders" key is restored.
        ArrayList<Switch> tenders_switches = new ArrayList<>();
        tenders_switches.add(switch_tender_sun);
        tenders_switches.add(switch_tender_mihaaruconnect);
        tenders_switches.add(switch_tender_avas);
        tenders_switches.add(switch_tender_gazette);

        final Switch switch_scholarships = findViewById(R.id.switch_scholarships);
        final Switch switch_scholarships_portal = findViewById(R.id.switch_scholarships_portal);
        final Switch switch_scholarships_dhe = findViewById(R.id.switch_scholarships_dhe);
        final Switch switch_scholarships_gazette = findViewById(R.id.switch_scholarships_gazette);
        // The three scholarship child switches, toggled as a group when the "scholarships" key is
        // restored.
        ArrayList<Switch> scholarships_switches = new ArrayList<>();
        scholarships_switches.add(switch_scholarships_portal);
        scholarships_switches.add(switch_scholarships_dhe);
        scholarships_switches.add(switch_scholarships_gazette);

        // Restores state before any listener is attached; setChecked does not fire an
        // OnClickListener, so this pass sends nothing to the server. For "smart_noti" the list
        // argument is never used, because update_switches only walks the list for the three group
        // keys.
        update_switches("smart_noti", switch_smart_noti, jobs_switches);
        // Restoring "jobs" as "0" leaves all eleven job switches disabled. The child calls after
        // it change only their own checked state, so their enabled state comes from this call
        // whatever order the calls run in.
        update_switches("jobs",switch_jobs,jobs_switches);
        update_switches("jobsicle",switch_job_jobsicle,jobs_switches);
        update_switches("ibay_jobs",switch_job_ibay,jobs_switches);
        update_switches("job_maldives",switch_job_maldives,jobs_switches);
        update_switches("career_maldives",switch_career_maldives,jobs_switches);
        update_switches("sun_jobs",switch_job_sun,jobs_switches);
        update_switches("mihaaru_jobs",switch_job_mihaaruconnect,jobs_switches);
        update_switches("avas_jobs",switch_job_avas,jobs_switches);
        update_switches("vazeefamv_jobs",switch_job_vazeefamv,jobs_switches);
        update_switches("gazette_jobs",switch_job_gazette,jobs_switches);
        update_switches("job_offer",switch_job_offer,jobs_switches);
        update_switches("jobmv",switch_jobmv,jobs_switches);

        // Same pattern for tenders: only the "tenders" key changes whether the four tender
        // children are enabled.
        update_switches("tenders",switch_tenders,tenders_switches);
        update_switches("sun_tenders",switch_tender_sun,tenders_switches);
        update_switches("mihaaru_tenders",switch_tender_mihaaruconnect,tenders_switches);
        update_switches("avas_tenders",switch_tender_avas,tenders_switches);
        update_switches("gazette_tenders",switch_tender_gazette,tenders_switches);

        // Same pattern for scholarships: only the "scholarships" key enables or disables the three
        // children.
        update_switches("scholarships",switch_scholarships,scholarships_switches);
        update_switches("scholarships_portal", switch_scholarships_portal,scholarships_switches);
        update_switches("scholarships_dhe",switch_scholarships_dhe,scholarships_switches);
        update_switches("scholarships_gazette",switch_scholarships_gazette,scholarships_switches);



        // A CompoundButton toggles before its click listener runs, so isChecked here already gives
        // the state the user just chose.
        switch_smart_noti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Smart notifications are only stored locally; unlike the other switches, no
                // request reaches the server for this key.
                if(switch_smart_noti.isChecked()){
                    update_sharedpreferences("smart_noti","1");
                }else{
                    update_sharedpreferences("smart_noti","0");
                }
            }
        });


        // The master jobs switch enables or disables the children one by one instead of through
        // jobs_switches; a new job switch must be added both here and to that list to stay in
        // step.
        switch_jobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the group on re-enables the children without changing their checked
                // states, so each child's stored choice comes back into effect as shown.
                if(switch_jobs.isChecked()){

                    switch_job_jobsicle.setEnabled(true);
                    switch_job_ibay.setEnabled(true);
                    switch_job_sun.setEnabled(true);
                    switch_job_mihaaruconnect.setEnabled(true);
                    switch_job_avas.setEnabled(true);
                    switch_job_vazeefamv.setEnabled(true);
                    switch_job_gazette.setEnabled(true);
                    switch_job_maldives.setEnabled(true);
                    switch_career_maldives.setEnabled(true);
                    switch_job_offer.setEnabled(true);
                    switch_jobmv.setEnabled(true);

                    // Only the group key is sent; the children's stored values and their
                    // server-side settings are left as they were.
                    update_notification_setting("jobs","1");
                    update_sharedpreferences("jobs","1");

                }else{

                    // Turning the group off greys out the children but does not uncheck them or
                    // send their keys, so turning it back on later restores the earlier per-source
                    // choices.
                    switch_job_jobsicle.setEnabled(false);
                    switch_job_ibay.setEnabled(false);
                    switch_job_sun.setEnabled(false);
                    switch_job_mihaaruconnect.setEnabled(false);
                    switch_job_avas.setEnabled(false);
                    switch_job_vazeefamv.setEnabled(false);
                    switch_job_gazette.setEnabled(false);
                    switch_job_maldives.setEnabled(false);
                    switch_career_maldives.setEnabled(false);
                    switch_job_offer.setEnabled(false);
                    switch_jobmv.setEnabled(false);

                    update_notification_setting("jobs","0");
                    update_sharedpreferences("jobs","0");

                }
            }
        });

        // Each child listener sends its key to the server first and then stores it locally. A
        // failed request leaves the local value as stored, so the screen can differ from the
        // server's view.
        switch_job_jobsicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: checking this switch POSTs key "jobsicle", value "1" and stores
                // "jobsicle" = "1"; unchecking sends and stores "0" the same way.
                if(switch_job_jobsicle.isChecked()){
                    update_notification_setting("jobsicle","1");
                    update_sharedpreferences("jobsicle","1");
                }else{
                    update_notification_setting("jobsicle","0");
                    update_sharedpreferences("jobsicle","0");
                }
            }
        });

        // The key written here, "job_maldives", must equal the one read for this switch in
        // update_switches, or the restored state would not match what was saved.
        switch_job_maldives.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_job_maldives.isChecked()){
                    update_notification_setting("job_maldives","1");
                    update_sharedpreferences("job_maldives","1");
                }else{
                    update_notification_setting("job_maldives","0");
                    update_sharedpreferences("job_maldives","0");
                }
            }
        });

        switch_career_maldives.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_career_maldives.isChecked()){
                    update_notification_setting("career_maldives","1");
                    update_sharedpreferences("career_maldives","1");
                }else{
                    update_notification_setting("career_maldives","0");
                    update_sharedpreferences("career_maldives","0");
                }
            }
        });

        // Here the switch name and the key differ: switch_job_ibay saves under "ibay_jobs", the
        // same key used when restoring it.
        switch_job_ibay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_job_ibay.isChecked()){
                    update_notification_setting("ibay_jobs","1");
                    update_sharedpreferences("ibay_jobs","1");
                }else{
                    update_notification_setting("ibay_jobs","0");
                    update_sharedpreferences("ibay_jobs","0");
                }
            }
        });

        switch_job_sun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_job_sun.isChecked()){
                    update_notification_setting("sun_jobs","1");
                    update_sharedpreferences("sun_jobs","1");
                }else{
                    update_notification_setting("sun_jobs","0");
                    update_sharedpreferences("sun_jobs","0");
                }
            }
        });

        // The switch named mihaaruconnect uses the shorter key "mihaaru_jobs" both here and on
        // restore.
        switch_job_mihaaruconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_job_mihaaruconnect.isChecked()){
                    update_notification_setting("mihaaru_jobs","1");
                    update_sharedpreferences("mihaaru_jobs","1");
                }else{
                    update_notification_setting("mihaaru_jobs","0");
                    update_sharedpreferences("mihaaru_jobs","0");
                }
            }
        });

        switch_job_avas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_job_avas.isChecked()){
                    update_notification_setting("avas_jobs","1");
                    update_sharedpreferences("avas_jobs","1");
                }else{
                    update_notification_setting("avas_jobs","0");
                    update_sharedpreferences("avas_jobs","0");
                }
            }
        });

        switch_job_vazeefamv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_job_vazeefamv.isChecked()){
                    update_notification_setting("vazeefamv_jobs","1");
                    update_sharedpreferences("vazeefamv_jobs","1");
                }else{
                    update_notification_setting("vazeefamv_jobs","0");
                    update_sharedpreferences("vazeefamv_jobs","0");
                }
            }
        });

        switch_job_gazette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_job_gazette.isChecked()){
                    update_notification_setting("gazette_jobs","1");
                    update_sharedpreferences("gazette_jobs","1");
                }else{
                    update_notification_setting("gazette_jobs","0");
                    update_sharedpreferences("gazette_jobs","0");
                }
            }
        });

        // Keys "job_offer" and "jobmv" follow the same send-then-store pattern as the other job
        // sources.
        switch_job_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_job_offer.isChecked()){
                    update_notification_setting("job_offer","1");
                    update_sharedpreferences("job_offer","1");
                }else{
                    update_notification_setting("job_offer","0");
                    update_sharedpreferences("job_offer","0");
                }
            }
        });

        switch_jobmv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_jobmv.isChecked()){
                    update_notification_setting("jobmv","1");
                    update_sharedpreferences("jobmv","1");
                }else{
                    update_notification_setting("jobmv","0");
                    update_sharedpreferences("jobmv","0");
                }
            }
        });

//      ################# TENDERS ##############
        switch_tenders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tender group switch mirrors the jobs switch: it changes whether its four
                // children are enabled and sends only the "tenders" key.
                if(switch_tenders.isChecked()){
                    switch_tender_sun.setEnabled(true);
                    switch_tender_avas.setEnabled(true);
                    switch_tender_gazette.setEnabled(true);
                    switch_tender_mihaaruconnect.setEnabled(true);
                    update_notification_setting("tenders","1");
                    update_sharedpreferences("tenders","1");
                }else{
                    switch_tender_sun.setEnabled(false);
                    switch_tender_avas.setEnabled(false);
                    switch_tender_gazette.setEnabled(false);
                    switch_tender_mihaaruconnect.setEnabled(false);
                    update_notification_setting("tenders","0");
                    update_sharedpreferences("tenders","0");
                }

            }
        });

        switch_tender_sun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tender child keys end in "_tenders", so they stay apart from the job keys for
                // the same source, such as "sun_jobs" against "sun_tenders".
                if(switch_tender_sun.isChecked()){
                    update_notification_setting("sun_tenders","1");
                    update_sharedpreferences("sun_tenders","1");
                }else{
                    update_notification_setting("sun_tenders","0");
                    update_sharedpreferences("sun_tenders","0");
                }
            }
        });
        switch_tender_avas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_tender_avas.isChecked()){
                    update_notification_setting("avas_tenders","1");
                    update_sharedpreferences("avas_tenders","1");
                }else{
                    update_notification_setting("avas_tenders","0");
                    update_sharedpreferences("avas_tenders","0");
                }
            }
        });
        switch_tender_gazette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_tender_gazette.isChecked()){
                    update_notification_setting("gazette_tenders","1");
                    update_sharedpreferences("gazette_tenders","1");
                }else{
                    update_notification_setting("gazette_tenders","0");
                    update_sharedpreferences("gazette_tenders","0");
                }
            }
        });
        switch_tender_mihaaruconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_tender_mihaaruconnect.isChecked()){
                    update_notification_setting("mihaaru_tenders","1");
                    update_sharedpreferences("mihaaru_tenders","1");
                }else{
                    update_notification_setting("mihaaru_tenders","0");
                    update_sharedpreferences("mihaaru_tenders","0");
                }
            }
        });

        // ################## scholarships ###################

        switch_scholarships.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scholarship group switch works like the other two groups over its three
                // children, sending only "scholarships".
                if(switch_scholarships.isChecked()){
                    switch_scholarships_portal.setEnabled(true);
                    switch_scholarships_dhe.setEnabled(true);
                    switch_scholarships_gazette.setEnabled(true);
                    update_notification_setting("scholarships","1");
                    update_sharedpreferences("scholarships","1");
                }else{
                    switch_scholarships_portal.setEnabled(false);
                    switch_scholarships_dhe.setEnabled(false);
                    switch_scholarships_gazette.setEnabled(false);
                    update_notification_setting("scholarships","0");
                    update_sharedpreferences("scholarships","0");
                }
            }
        });
        // Each scholarship child sends and stores its own key, independent of the group key's
        // value.
        switch_scholarships_portal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_scholarships_portal.isChecked()){
                    update_notification_setting("scholarships_portal","1");
                    update_sharedpreferences("scholarships_portal","1");
                }else{
                    update_notification_setting("scholarships_portal","0");
                    update_sharedpreferences("scholarships_portal","0");
                }
            }
        });

        switch_scholarships_dhe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_scholarships_dhe.isChecked()){
                    update_notification_setting("scholarships_dhe","1");
                    update_sharedpreferences("scholarships_dhe","1");
                }else{
                    update_notification_setting("scholarships_dhe","0");
                    update_sharedpreferences("scholarships_dhe","0");
                }
            }
        });
        switch_scholarships_gazette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switch_scholarships_gazette.isChecked()){
                    update_notification_setting("scholarships_gazette","1");
                    update_sharedpreferences("scholarships_gazette","1");
                }else{
                    update_notification_setting("scholarships_gazette","0");
                    update_sharedpreferences("scholarships_gazette","0");
                }
            }
        });


    }

    /**
     * Sends one setting change to the server as a form POST. The request runs asynchronously, so
     * this returns at once and callers store the local value without waiting for a reply. The key
     * and value are captured as finals so the anonymous request can read them later when Volley
     * builds the body.
     */
    private void update_notification_setting(final String key, final String value) {
        // Reads the device's current messaging token once per call, so the server can tie this
        // setting to this install.
        final String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Registration token sent to server");

        String url = "https://api.settings-service.example/melmedor/api/update-settings.php";
        // A successful response is only logged; the error listener has no body, so a failed
        // request changes nothing in the app.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> Log.d(TAG, "Response from server: " + response), error -> {
        }){
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, giving form fields token, key,
                // value and an api_key read from the app's string resources.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token",token);
                params.put("key",key);
                params.put("value",value);
                params.put("api_key",getString(R.string.api_key));
                return params;
            }
        };

        // Sent through the app's one request queue, whose threads serve every tap.
        NetworkRequest.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Writes one string value under the given key, then logs what the store now returns for that
     * key as a check.
     */
    private void update_sharedpreferences(String key, String value) {

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning, unlike apply; its boolean result is not
        // checked.
        editor.commit();

        // The empty string is only the fallback if the key were missing; right after the write it
        // returns the stored value.
        Log.d(TAG,"key: "+key+" - value: "+sharedpreferences.getString(key, ""));
    }

    /**
     * Sets one switch from its saved value and, for the group keys "jobs", "tenders" and
     * "scholarships", sets whether every switch in switch_list is enabled. For any other key the
     * list is passed but not used.
     */
    private void update_switches(String key, Switch switch_type, ArrayList<Switch> switch_list){

        // With no saved value the switch keeps the checked and enabled state it has from the
        // layout, so a first launch shows the layout defaults.
        if (sharedpreferences.contains(key)) {
            // Only the exact string "1" counts as on; any other stored string, including "0",
            // turns the switch off.
            if(sharedpreferences.getString(key, "").equals("1")){
                switch_type.setChecked(true);
                // The three key checks are separate ifs rather than else-ifs, but a key can match
                // at most one of them, so at most one loop runs.
                if(key.equals("jobs")){
                    for(int i=0;i<switch_list.size(); i++){
                        switch_list.get(i).setEnabled(true);
                    }
                }

                if(key.equals("tenders")){
                    for(int i=0;i<switch_list.size(); i++){
                        switch_list.get(i).setEnabled(true);
                    }
                }

                if(key.equals("scholarships")){
                    for(int i=0;i<switch_list.size(); i++){
                        switch_list.get(i).setEnabled(true);
                    }
                }
            }else{
                // The off branch repeats the group checks with setEnabled(false), disabling every
                // child in the list for a group key saved as anything but "1".
                switch_type.setChecked(false);
                if(key.equals("jobs")){
                    for(int i=0;i<switch_list.size(); i++){
                        switch_list.get(i).setEnabled(false);
                    }
                }
                if(key.equals("tenders")){
                    for(int i=0;i<switch_list.size(); i++){
                        switch_list.get(i).setEnabled(false);
                    }
                }
                if(key.equals("scholarships")){
                    for(int i=0;i<switch_list.size(); i++){
                        switch_list.get(i).setEnabled(false);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles taps on the toolbar items; the up arrow is the only one handled here.
        int id = item.getItemId();
        switch (id) {
            // The up arrow acts like the back button, returning to whatever screen started this
            // one.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // Any other item id goes to the superclass handler.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu is allowed to show but
        // contains no items.
        return true;
    }
}
