/*
 * Holds app-wide settings as static fields and getters: server endpoints, retry and delay
 * timeouts, map zoom and position limits, GPS timing, card defaults, thread pool sizes and the
 * ordered list of API action classes run at startup. The URL fields are computed from domain once,
 * when the class is first loaded. Some of them have setters that overwrite a single field at run
 * time, and the fields are not linked to each other after that.
 */
package com.TalraNo;

import com.TalraNo.Common.PCPreferences;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.Auth;
import com.TalraNo.NetClient.Actions.CardList;
import com.TalraNo.NetClient.Actions.Form;
import com.TalraNo.NetClient.Actions.Init;
import com.TalraNo.NetClient.Actions.OfferList;
import com.TalraNo.NetClient.Actions.OfferViewReport;
import com.TalraNo.NetClient.Actions.SurveyList;

public class Config {
    private static final String emergencyBaseUrl = "https://www.loyalty-app.example/customerApp/1";
    public static final boolean testing = false;

    private static String domain = "www.loyalty-app.example";

    /**
     * Derived at class load, so a later setHost replaces only this field; baseUrl and
     * imagesBaseUrl keep the host they were built with.
     */
    private static String host = "https://"+ domain;

    /**
     * API base made of the host followed by the /customerApp/1 path. setBaseUrl replaces it, while
     * getEmergencyBaseUrl always returns the fixed constant instead.
     */
    private static String baseUrl = host + "/customerApp/1";

    private static int retryTimeout = 10000;

    private static int shortDelayTimeout = 100;

    private static int longDelayTimeout = 30000;

    private static Card.SharingType defaultSharingType = Card.SharingType.NON_DISTRIBUTABLE;

    private static Card.FormInsistenceType defaultFormInsistenceType = Card.FormInsistenceType.SILENT;

    private static String imagesBaseUrl = host + "/static/img";

    private static final long gpsInactiveDurationMillis = 10*60*1000L; // 10 minutes

    private static final long gpsActiveDurationMillis = 2*60*1000L; // 2 minutes

    private static final int displacementThreshold = 100; // 100 meters

    private static final long lightPosDelayMillis = 1*60*1000L; // 1 minutes

    private static final String WIDE_OFFER_LIST_ITEM = "WIDE_OFFER_LIST_ITEM";

    private static int waitingLayoutDelay = 500;

    public static int getWaitingLayoutDelay() {
        return waitingLayoutDelay;
    }

    public static void setWaitingLayoutDelay(int waitingLayoutDelay) {
        Config.waitingLayoutDelay = waitingLayoutDelay;
    }

    public static int getThreadPoolExecutorCorePoolSize(){
        return 5;
    }

    public static int getThreadPoolExecutorMaximumPoolSize() {
        return 128;
    }

    public static int getThreadPoolExecutorKeepAliveTime() {
        return 1000;
    }

    public static int getThreadPoolExecutorWorkQueueSize() {
        return 20;
    }

    /**
     * Order matters: startInitialApiActions instantiates and submits these in this sequence, so
     * Auth reaches the request pool first. Each entry needs a public no-argument constructor and
     * must be an ApiActionStub, or the reflective creation or the cast fails.
     */
    private static Class[] initialActions = new Class[]{
            Auth.class,
            Init.class,
            CardList.class,
            OfferList.class,
            SurveyList.class,
            Form.class,
            OfferViewReport.class,
    };

    /**
     * Returns the field itself, not a copy, so a caller that writes into the array changes the
     * startup sequence for every later caller.
     */
    public static Class[] getInitialActions(){
        return initialActions;
    }

    /**
     * 24 * 60 * 60 = 86400, so the unit is seconds, unlike the getters ending in Millis.
     */
    public static long getBrandListTimeout(){
        return 24 * 60 * 60; // 24 hours
    }

    public static String getImageStorageDirName() {
        return "img";
    }

    public static int getDisplacementThreshold() {
        return displacementThreshold;
    }

    public static long getLightPosDelayMillis(){
        return lightPosDelayMillis;
    }

    /**
     * Nothing is cached here: each call asks PCPreferences, so the text follows whatever was last
     * stored there.
     */
    public static String getSharingText() {
        return PCPreferences.getConfigSharingText();
    }

    /**
     * The body is empty, but calling it still forces the class to load, so the static fields above
     * get their initial values at that moment.
     */
    public static void init() {}

    /**
     * 12 * 60 * 60 = 43200 seconds.
     */
    public static long getDefaultBirthdayTimeNotify(){
        return 12 * 60 * 60; // 12 hours
    }

    public static Card.SharingType getDefaultSharingType() {
        return defaultSharingType;
    }

    public static Card.FormInsistenceType getDefaultFormInsistenceType() {
        return defaultFormInsistenceType;
    }

    public static String getImagesBaseUrl() {
        return imagesBaseUrl;
    }

    public static void setImagesBaseUrl(String imagesBaseUrl) {
        Config.imagesBaseUrl = imagesBaseUrl;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        Config.baseUrl = baseUrl;
    }

    public static String getEmergencyBaseUrl() {
        return emergencyBaseUrl;
    }

    public static int getRetryTimeout() {
        return retryTimeout;
    }

    public static void setRetryTimeout(int retryTimeout) {
        Config.retryTimeout = retryTimeout;
    }

    public static int getShortDelayTimeout() {
        return shortDelayTimeout;
    }

    public static void setShortDelayTimeout(int shortDelayTimeout) {
        Config.shortDelayTimeout = shortDelayTimeout;
    }

    public static int getLongDelayTimeout() {
        return longDelayTimeout;
    }

    public static void setLongDelayTimeout(int longDelayTimeout) {
        Config.longDelayTimeout = longDelayTimeout;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        Config.host = host;
    }

    public static float getDefaultMapLevel() {
        return 18.0f;
    }

    public static int getStartPosCount() {
        return 30;
    }

    public static long getPreferredPortionLoadTime() {
        return 1000;
    }

    /**
     * Значение ограничения количества позиций на экране тормозящих устройств
     */
    public static int getPosLimitForSlowDevices() {
        return 10;
    }

    /**
     * Программное ограничение максимального количества позиций.
     * */
    public static int getPosOnScreenLimit() {
        return 100;
    }

    public static int getPosOnScreenLimitForSlowDevices() {
        return 20;
    }

    public static int getMinZoomLevelForShowOnSlowDevices() {
        return 10;
    }

    public static int getInitialMapZoom() {
        return 12;
    }

    public static int getOffersSoonDaysCount() {
        return 7;
    }

    public static int getCardAlertExpirationDaysCount() {
        return 7;
    }

    public static int getNearestCardPosDistance() {
        return 200;
    }

    /**
     * Paired with getDefaultCurrentLocationLongitude; both values are fixed and have no setter.
     */
    public static double getDefaultCurrentLocationLatitude() {
        return 55.751667;
    }

    public static double getDefaultCurrentLocationLongitude() {
        return 37.617778;
    }

    public static int getBigMarkerZoomLevel() {
        return 15;
    }

    public static int getOverviewZoom() {
        return 10;
    }

    public static float getAllowableAccuracyLimit() {
        return 100;
    }

    /**
     * There is no setter for domain, so this stays the load-time value even after setHost or
     * setBaseUrl change the URLs.
     */
    public static String getDomain() {
        return domain;
    }

    public static long getGpsInactiveDurationMillis() {
        return gpsInactiveDurationMillis;
    }

    public static long getGpsActiveDurationMillis() {
        return gpsActiveDurationMillis;
    }
}
