package com.valdano.intent.sdk.models;

import com.valdano.intent.sdk.core.ObjectFactory;
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;
import com.valdano.intent.sdk.core.logger.SdkLogger;
import com.valdano.intent.sdk.sharedPrefConfig.DataConfig;
import com.valdano.intent.sdk.utils.Constants;
import com.valdano.intent.sdk.utils.EventUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * IntentSDKConfig contain config for the SDK received on startup and various available configuration for the functioning
 */
public class IntentSDKConfig implements ObjectFactoryInitializationStrategy {

    /**
     * Log tag used when reading the config fails.
     */
    private static final String TAG = "IntentSDKConfig";

    // Below keys are received in config in sdkStartUpConfig
    private static final String KEY_SDK_STARTUP_CONFIG = "sdkStartupConfig";

    // Below keys are read from the config or used to store in shared pref, should not change anything.
    private static final String KEY_AVAILABILITY_CHECK = "availabilityCheck";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TIMEOUT_MS = "timeoutMs";
    private static final String KEY_EVENT_BATCHING = "eventBatching";
    private static final String KEY_BATCH_SIZE = "batchSize";
    private static final String KEY_DELAY_MS = "delayMs";
    private static final String KEY_EVENT_INGESTION_ENABLED = "eventIngestionEnabled";
    private static final String KEY_VALID_FOR_MS = "validForMs";
    /**
     * Keys from here on name stored entries rather than response fields; renaming one orphans the
     * stored value, so its getter falls back to the default.
     */
    private static final String KEY_AVAILABILITY_CHECK_ENABLED = "availability_check_enabled";
    private static final String KEY_AVAILABILITY_CHECK_TIMEOUT_MS = "availability_check_timeout_ms";
    private static final String KEY_EVENT_BATCHING_ENABLED = "event_batching_enabled";
    private static final String KEY_LOCAL_EVENT_SIZE_LIMIT = "localEventSizeLimit";
    private static final String KEY_EVENT_BATCHING_TIMEOUT_MS = "event_batching_timeout_ms";
    private static final String KEY_EVENT_BATCHING_DELAY_MS = "event_batching_delay_ms";
    private static final String KEY_EVENT_BATCHING_BATCH_SIZE = "event_batching_batch_size_int";
    private static final String KEY_EVENT_BATCHING_EVENT_INGESTION_ENABLED = "event_batching_event_ingestion_enabled";
    private static final String KEY_EVENT_LOCAL_EVENT_SIZE_LIMIT = "event_local_event_size_limit";
    private static final String KEY_SDK_CONFIG_VALID_FOR_MS = "sdk_config_valid_for_ms";
    private static final String KEY_SDK_CONFIG_VALID_TILL_MS = "sdk_config_valid_till_ms";
    private static final String KEY_SDK_CONFIG_IS_SHOULD_SHOW_ENABLED = "sdk_config_is_should_show_enabled";
    private static final String KEY_SDK_CONFIG_PAYMENT_OPTIONS = "paymentOptions";
    private static final String KEY_LOCAL_PAYMENT_OPTIONS_IS_ENABLED = "payment_options_is_enabled";
    private static final boolean DEFAULT_PAYMENT_OPTIONS_IS_ENABLED = true;
    private static final String KEY_LOCAL_PAYMENT_OPTIONS_API_TIMEOUT = "payment_options_api_timeout";
    /**
     * 3000 ms is 3 seconds.
     */
    private static final int DEFAULT_PAYMENT_OPTIONS_API_TIMEOUT = 3000; // in milli sec


    // Below are default values for various data
    public static final long AVAILABILITY_CHECK_DEFAULT_TIMEOUT_MS = 5000L;                 // Milli Seconds
    /**
     * 10 * 60 * 1000 = 600000 ms, which is 10 minutes; the int product is widened to long.
     */
    public static final long EVENT_BATCHING_DEFAULT_TIMEOUT_MS = 10 * 60 * 1000;            // Milli Seconds
    /**
     * 15 * 1000 = 15000 ms, which is 15 seconds.
     */
    public static final long EVENT_BATCHING_DEFAULT_DELAY_MS = 15 * 1000;                   // Milli Seconds
    public static final int EVENT_BATCHING_DEFAULT_BATCH_SIZE = 6;                          // Number of Events
    public static final long EVENT_LOCAL_EVENT_DEFAULT_SIZE_LIMIT = 100;                    // Number of Events
    public final static boolean SHOULD_SHOW_ENABLED_DEFAULT = true;

    // Below keys are received in config inside each key
    private static final String COMMON_KEY_ENABLED = "enabled";
    private static final String COMMON_KEY_TIMEOUT_MS = "timeoutMs";

    /**
     * Set only in init; every getter and setter below dereferences it, so calling them before init
     * throws NullPointerException.
     */
    private DataConfig dataConfig;
    private ObjectFactory objectFactory;

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        this.objectFactory = objectFactory;
        dataConfig = objectFactory.get(DataConfig.class);
    }

    @Override
    public boolean isCachingAllowed() {
        return true;
    }

    /**
     * updateConfig this method is used to save the sdk config response
     * */
    public void updateConfig(JSONObject data) {
        // A field with the wrong JSON type throws JSONException, which the catch below handles.
        // Values saved before the failing field stay stored, so a bad response can leave a partial
        // update.
        try {
            // A null response or one without sdkStartupConfig leaves all stored values as they
            // were.
            if(data == null) return;

            // Bail out if doesn't have sdk startup config
            if(data.has(KEY_SDK_STARTUP_CONFIG) == false) return;

            // Parse config
            JSONObject config = data.getJSONObject(KEY_SDK_STARTUP_CONFIG);

            // Availability check config
            if(config.has(KEY_AVAILABILITY_CHECK)) {
                // Each section and field is optional; an absent key keeps its previously stored
                // value. getJSONObject throws if the section is present but is not an object.
                JSONObject availabilityCheckConfig = config.getJSONObject(KEY_AVAILABILITY_CHECK);
                if(availabilityCheckConfig.has(COMMON_KEY_ENABLED)) {
                    setAvailabilityCheckEnabled(availabilityCheckConfig.getBoolean(COMMON_KEY_ENABLED));
                }
                if(availabilityCheckConfig.has(COMMON_KEY_TIMEOUT_MS)){
                    setAvailabilityCheckTimeoutMs(availabilityCheckConfig.getLong(COMMON_KEY_TIMEOUT_MS));
                }
            }

            // Event batching config
            if(config.has(KEY_EVENT_BATCHING)) {
                JSONObject eventBatchingConfig = config.getJSONObject(KEY_EVENT_BATCHING);
                if(eventBatchingConfig.has(COMMON_KEY_ENABLED)) {
                    setEventBatchingEnabled(eventBatchingConfig.getBoolean(COMMON_KEY_ENABLED));
                }
                if(eventBatchingConfig.has(KEY_EVENT_INGESTION_ENABLED)) {
                    setEventIngestionEnabled(eventBatchingConfig.getBoolean(KEY_EVENT_INGESTION_ENABLED));
                }
                if(eventBatchingConfig.has(COMMON_KEY_TIMEOUT_MS)) {
                    setEventBatchingTimeoutMs(eventBatchingConfig.getLong(COMMON_KEY_TIMEOUT_MS));
                }
                if(eventBatchingConfig.has(KEY_DELAY_MS)) {
                    setEventBatchingDelayMs(eventBatchingConfig.getLong(KEY_DELAY_MS));
                }
                if(eventBatchingConfig.has(KEY_BATCH_SIZE)) {
                    setEventBatchingBatchSize(eventBatchingConfig.getInt(KEY_BATCH_SIZE));
                }
                if(eventBatchingConfig.has(KEY_LOCAL_EVENT_SIZE_LIMIT)) {
                    setLocalEventSizeLimit(eventBatchingConfig.getLong(KEY_LOCAL_EVENT_SIZE_LIMIT));
                }
            }

            // Sdk config valid for milli sec
            if (config.has(KEY_VALID_FOR_MS)) {
                // Both the duration and the absolute expiry are stored so
                // getLastUpdateTimeOfSDKConfig can recover the update time by subtraction.
                setSdkConfigValidForMilliSec(config.getLong(KEY_VALID_FOR_MS));
                updateSdkConfigValidTillMilliSec(config.getLong(KEY_VALID_FOR_MS));
            }

            // setting the shouldShowEnable boolean
            if(config.has(KEY_SDK_CONFIG_IS_SHOULD_SHOW_ENABLED)) {
                setIsShouldShowEnabled(config.getBoolean(KEY_SDK_CONFIG_IS_SHOULD_SHOW_ENABLED));
            }

            // Below condition used for caching payment option data.
            if(config.has(KEY_SDK_CONFIG_PAYMENT_OPTIONS)) {
                JSONObject paymentOptionsConfig = config.getJSONObject(KEY_SDK_CONFIG_PAYMENT_OPTIONS);

                //Checking for payment options is either enabled or not.
                if(paymentOptionsConfig.has(COMMON_KEY_ENABLED))
                    setPaymentInstrumentsIsEnabled(paymentOptionsConfig.getBoolean(COMMON_KEY_ENABLED));

                //checking for the timeout milli sec which is used for the payment options api call
                if(paymentOptionsConfig.has(COMMON_KEY_TIMEOUT_MS))
                    setPaymentInstrumentsApiCallTimeout(paymentOptionsConfig.getLong(COMMON_KEY_TIMEOUT_MS));
            }
        } catch (Exception e) {
            //putting details for the event
            Map<String, String> eventData = new HashMap<>();
            // getLocalizedMessage may be null; HashMap accepts a null value.
            eventData.put(Constants.EventConstants.ERROR, e.getLocalizedMessage());

            // publish event
            EventUtils.Companion.sendEvent(Constants.Events.SDK_SYNC_CONFIG_STORE_FAILED, eventData);
            // The failure is reported as an event and logged, never rethrown, so callers continue
            // with whatever is stored.
            SdkLogger.e(TAG, "error while reading intent sdk config" + e.getMessage(), e);
        }
    }

    /**
     * This method use for reading the availability check enabled or disable
     */
    public boolean isAvailabilityCheckEnabled() {
        // Defaults to true, so the check runs until a config turns it off.
        return dataConfig.getBool(KEY_AVAILABILITY_CHECK_ENABLED, true);
    }

    /**
     * THis method use for setting up the availability check enabled
     */
    public void setAvailabilityCheckEnabled(boolean enabled) {
        dataConfig.saveBool(KEY_AVAILABILITY_CHECK_ENABLED, enabled);
    }

    /**
     * get the Availability Check Timeout Ms
     */
    public Long getAvailabilityCheckTimeoutMs() {
        // Falls back to 5000 ms when no timeout has been stored.
        return dataConfig.getLong(KEY_AVAILABILITY_CHECK_TIMEOUT_MS, AVAILABILITY_CHECK_DEFAULT_TIMEOUT_MS);
    }

    /**
     * Set the Availability Check Timeout Ms
     */
    public void setAvailabilityCheckTimeoutMs(Long timeoutMs) {
        dataConfig.saveLong(KEY_AVAILABILITY_CHECK_TIMEOUT_MS, timeoutMs);
    }

    /**
     * see if the event batching is enabled.
     */
    public boolean isEventBatchingEnabled() {
        // Defaults to true when the config has never set it.
        return dataConfig.getBool(KEY_EVENT_BATCHING_ENABLED, true);
    }

    /**
     * updating if the event batching is enabled
     */
    public void setEventBatchingEnabled(boolean enabled) {
        dataConfig.saveBool(KEY_EVENT_BATCHING_ENABLED, enabled);
    }

    /**
     * used for checking events ingestion is enabled or not
     */
    public boolean isEventIngestionEnabled() {
        // Defaults to true when the config has never set it.
        return dataConfig.getBool(KEY_EVENT_BATCHING_EVENT_INGESTION_ENABLED, true);
    }

    /**
     * used for changing the event ingestion is enabled or not
     */
    public void setEventIngestionEnabled(boolean eventIngestionEnabled) {
        dataConfig.saveBool(KEY_EVENT_BATCHING_EVENT_INGESTION_ENABLED, eventIngestionEnabled);
    }

    /**
     * Timeout for the batching events
     */
    public Long getEventBatchingTimeoutMs() {
        // Falls back to 600000 ms (10 minutes) when nothing is stored.
        return dataConfig.getLong(KEY_EVENT_BATCHING_TIMEOUT_MS, EVENT_BATCHING_DEFAULT_TIMEOUT_MS);
    }

    /**
     * setting the timeout for the batching events
     */
    public void setEventBatchingTimeoutMs(Long timeoutMs) {
        dataConfig.saveLong(KEY_EVENT_BATCHING_TIMEOUT_MS, timeoutMs);
    }

    /**
     * time taken between batching the events,
     * E.g if we set to e sec then the event will be dispatch in every e sec.
     */
    public Long getEventBatchingDelayMs() {
        // Falls back to 15000 ms when nothing is stored.
        return dataConfig.getLong(KEY_EVENT_BATCHING_DELAY_MS, EVENT_BATCHING_DEFAULT_DELAY_MS);
    }

    /**
     * setting the batching delay before doing the next batching dispatch
     */
    public void setEventBatchingDelayMs(Long delayMs) {
        dataConfig.saveLong(KEY_EVENT_BATCHING_DELAY_MS, delayMs);
    }

    /**
     * Number of events per batch; 6 when the config has never set it.
     */
    public int getEventBatchingBatchSize() {
        return dataConfig.getInt(KEY_EVENT_BATCHING_BATCH_SIZE, EVENT_BATCHING_DEFAULT_BATCH_SIZE);
    }

    /**
     * batch size for the batching request
     */
    public void setEventBatchingBatchSize(int batchSize) {
        dataConfig.saveInteger(KEY_EVENT_BATCHING_BATCH_SIZE, batchSize);
    }

    /**
     * Setting up the allowed size to be cached. default it is 100 entries
     */
    public void setLocalEventSizeLimit(Long size) {
        dataConfig.saveLong(KEY_EVENT_LOCAL_EVENT_SIZE_LIMIT, size);
    }

    /**
     * Return the local size limit of the config
     */
    public Long getLocalEventSizeLimit() {
        // Falls back to 100 events when nothing is stored.
        return dataConfig.getLong(KEY_EVENT_LOCAL_EVENT_SIZE_LIMIT, EVENT_LOCAL_EVENT_DEFAULT_SIZE_LIMIT);
    }

    // SDK Config validity

    /**
     * set the sdk config valid for milli sec
     */
    private void setSdkConfigValidForMilliSec(Long validForMilliSec) {
        dataConfig.saveLong(KEY_SDK_CONFIG_VALID_FOR_MS, validForMilliSec);
    }

    /**
     * Get the sdk config valid for milli sec
     */
    public Long getSdkConfigValidForMilliSec() {
        // Returns 0 when no validForMs has been received.
        return dataConfig.getLong(KEY_SDK_CONFIG_VALID_FOR_MS, 0l);
    }

    /**
     * set the isShouldShowEnabled. If its true then we will call should show.
     */
    private void setIsShouldShowEnabled(boolean isEnabled) {
        dataConfig.saveBool(KEY_SDK_CONFIG_IS_SHOULD_SHOW_ENABLED, isEnabled);
    }

    /**
     * Get the isShouldShowEnabled value
     */
    public boolean getIsShouldShowEnabled() {
        return dataConfig.getBool(KEY_SDK_CONFIG_IS_SHOULD_SHOW_ENABLED, SHOULD_SHOW_ENABLED_DEFAULT);
    }

    /**
     * Sets the sdk config valid till time to the current time plus the given milli seconds
     */
    public void updateSdkConfigValidTillMilliSec(Long validForMilliSec) {
        // Expiry is relative to the moment of saving, e.g. saved at 1,000,000 ms with validFor
        // 300,000 gives 1,300,000.
        setSdkConfigValidTillMilliSec(System.currentTimeMillis() + validForMilliSec);
    }

    /**
     * Setting up the sdk config valid till milli sec
     */
    private void setSdkConfigValidTillMilliSec(Long validTillMilliSec) {
        dataConfig.saveLong(KEY_SDK_CONFIG_VALID_TILL_MS, validTillMilliSec);
    }

    /**
     * Get the sdk config valid till milli sec
     */
    public Long getSdkConfigValidTillMilliSec() {
        // Returns 0 when never saved.
        return dataConfig.getLong(KEY_SDK_CONFIG_VALID_TILL_MS, 0l);
    }

    /**
     * Check if Refresh is required
     */
    public boolean isSDKConfigRefreshRequired() {
        // The comparison is strict, so the config is still valid at exactly the expiry
        // millisecond. With nothing stored the expiry is 0, so a refresh is always required.
        return System.currentTimeMillis() > getSdkConfigValidTillMilliSec();
    }

    /**
     * Time the config was last saved: validTill minus validFor, e.g. 1,300,000 - 300,000 =
     * 1,000,000. Returns 0 when neither value is stored.
     */
    public Long getLastUpdateTimeOfSDKConfig() {
        return dataConfig.getLong(KEY_SDK_CONFIG_VALID_TILL_MS, 0l)
                - dataConfig.getLong(KEY_SDK_CONFIG_VALID_FOR_MS, 0l);
    }

    /**
     * Saves the payment options is enabled or not.
     */
    private void setPaymentInstrumentsIsEnabled(boolean isEnabled) {
        dataConfig.saveBool(KEY_LOCAL_PAYMENT_OPTIONS_IS_ENABLED, isEnabled);
    }

    /**
     * This method is used for checking if payment options is enabled or not.
     */
    public boolean isPaymentInstrumentsEnabled() {
        // Defaults to true when the config has never set it.
        return dataConfig.getBool(KEY_LOCAL_PAYMENT_OPTIONS_IS_ENABLED, DEFAULT_PAYMENT_OPTIONS_IS_ENABLED);
    }

    /**
     * Setting up the timeout for the payment options API call
     */
    private void setPaymentInstrumentsApiCallTimeout(long timeout) {
        dataConfig.saveLong(KEY_LOCAL_PAYMENT_OPTIONS_API_TIMEOUT, timeout);
    }

    /**
     * Get the payment instruments api call timeout
     */
    public long getPaymentInstrumentsApiCallTimeout() {
        return dataConfig.getLong(KEY_LOCAL_PAYMENT_OPTIONS_API_TIMEOUT, DEFAULT_PAYMENT_OPTIONS_API_TIMEOUT);
    }
}
