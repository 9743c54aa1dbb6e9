package com.brightcove.android.plugins;

import com.brightcove.android.AppConfig;
import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.util.Logger;
import com.google.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Ad plugin enables ads in webviews.
 *
 */
public class AdPlugin extends BaseInternalPlugin {

    private static final Logger sLogger = new Logger(AdPlugin.class);
    // ad commands
    private static final String COMMAND_SET_AD_POLICY = "setAdPolicy".toLowerCase();
    /**
     * Written only inside the synchronized setter, but read by getAdMobAdCode without a lock;
     * volatile makes the first stored code visible to those readers.
     */
    private volatile String mAdMobCode = null;
    private Boolean mUseTestAd = false;
    /**
     * TreeSet keeps the ids unique and sorted, so a second initialize adds no duplicates and the
     * logged list is in a stable order.
     */
    private Set<String> mTestDevices = new TreeSet<String>();

    public AdPlugin() {
    }

    @Override
    public void initialize() {
        sLogger.i("initialize()");
        
        // serve test ads when the app config asks for it
        boolean useTestAd = getAppConfig().getBooleanProperty(AppConfig.USE_TEST_AD);
        if (useTestAd) {

            mUseTestAd = true;
            mTestDevices.add(AdRequest.TEST_EMULATOR);
            // add some individual test devices
            mTestDevices.add("65549BE27BA99568C48420F8DAB1C3F1");
            mTestDevices.add("17EE57D9B39AF15E63023883EB1AF789");
            mTestDevices.add("11DC79082C5E36BB78277CBEE247352F");
            sLogger.i("AdPlugin is running in test mode: %s", mTestDevices.toString());
        }
    }

    public List<String> getCommands() {

        List<String> commands = new ArrayList<String>();
        commands.add(COMMAND_SET_AD_POLICY);
        return commands;
    }

    public String getAdMobAdCode() {

        return mAdMobCode;
    }

    /**
     * The first non-null code wins and is kept trimmed; later codes, even different ones, are
     * ignored. A null is skipped so it cannot block a later real code.
     */
    private synchronized void setAdMobAdCode(String pAdCode) {

        // we do not want to be able to overwrite a adcode
        if (mAdMobCode == null && pAdCode != null) {

            mAdMobCode = pAdCode.trim();
        }
    }

    public CommandResult exec(Command pCommands) throws Exception {

        sLogger.d("exec(), Command: " + pCommands);

        // Matching ignores case, so "SetAdPolicy" and "setadpolicy" both reach setAdPolicy.
        if (!pCommands.getAction().equalsIgnoreCase(COMMAND_SET_AD_POLICY)) {

            throw new IllegalArgumentException("Command not supported:" + pCommands.getAction());
        }

        return setAdPolicy(pCommands);
    }

    /**
     * @param pCommands The command for showing ads. Its options are should_show_ad, ad_code (the
     *                  AdMob code, only the first one given is kept) and ad_position.
     */
    public CommandResult setAdPolicy(Command pCommands) throws Exception {

        sLogger.d("setAdPolicy(), Command: " + pCommands);
        boolean shouldShowAd = pCommands.getOptions().getBoolean("should_show_ad");

        if (shouldShowAd) {

            // get the adcode and position for this ad
            String adCode = (String) pCommands.getOption("ad_code");
            setAdMobAdCode(adCode);
            String position = (String) pCommands.getOption("ad_position");
            // Uses the stored mAdMobCode rather than adCode, so once a code is kept every view
            // gets that first code.
            AdPolicy policy = new AdPolicy(position, mAdMobCode, createAdRequest());
            getContext().setAdPolicyToView(pCommands.getViewIndex(), policy);
        } else {

            // The hiding policy carries "-1" as its code instead of the stored one, so a hidden ad
            // never stores or uses a real code.
            AdPolicy policy = new AdPolicy(false, AdPolicy.AdPosition.TOP, "-1", createAdRequest());
            getContext().setAdPolicyToView(pCommands.getViewIndex(), policy);
        }

        // We do not need to return any result, just set the policy.
        return null;
    }

    public AdRequest createAdRequest() {
        AdRequest adRequest =  new AdRequest();
        
        // Test devices are attached only when initialize saw useTestAd; otherwise the request
        // names no test devices.
        if (mUseTestAd) {
            adRequest.setTestDevices(mTestDevices);
        }

        return adRequest;
    }
}
