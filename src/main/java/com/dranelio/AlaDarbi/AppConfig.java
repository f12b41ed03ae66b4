/*
 * Gathers every server endpoint the app calls as string constants, each made by appending one path
 * to a single private base address. The base and every path are literals, so each public field is
 * a compile-time constant. Javac copies its value into any class that reads it, so changing a path
 * means recompiling those callers too, not just this class.
 */
package com.dranelio.AlaDarbi;

public class AppConfig {


    /**
     * Base address shared by every endpoint below. It must keep its trailing slash because each
     * path is appended by plain concatenation with no separator: base plus "login" ends in
     * "/login".
     */
    private static final String URL_SERVER = "http://api-server.example:5003/";

    /**
     * Account entry points: login, registration, the existence checks that go with registering,
     * and password recovery.
     */
    public final static String URL_LOGIN = URL_SERVER + "login";
    public final static String URL_REGISTER = URL_SERVER + "register";
    public final static String URL_CHECK_USER_EXIST = URL_SERVER + "userExit";
    public final static String URL_CHECK_NATIONAL_ID_EXIST = URL_SERVER + "checkNationIdExist";
    public final static String URL_FORGET_PASSWORD = URL_SERVER + "forgetPass";

    /**
     * Per-user profile, car, trip, shipment, driver and payment endpoints.
     * NotificationListActivity, for one, posts a customerID form field to its endpoint.
     */
    public final static String URL_GET_USER_PROFILE = URL_SERVER + "getUserProfile";
    public final static String URL_EDIT_USER_PROFILE = URL_SERVER + "editProfile";
    public final static String URL_GET_USER_VERIFIED_CARS = URL_SERVER + "getMyVerifiedCars";
    public final static String URL_ADD_CAR = URL_SERVER + "addCar";
    public final static String URL_ADD_TRIP = URL_SERVER + "addTrip";
    public final static String URL_ADD_SHIPMENT = URL_SERVER + "addShipment";
    public final static String URL_GET_MY_AVAILABLE_SHIPMENT = URL_SERVER + "getMyAvailableShipment";
    public final static String URL_TRIP_SEARCH = URL_SERVER + "tripSearch";
    public final static String URL_SHIPMENT_SEARCH = URL_SERVER + "shipmentsearch";
    /**
     * Despite the SERVER in its name, this is an ordinary endpoint path for the profile image
     * lookup, not a second base address.
     */
    public final static String URL_SERVER_FOR_IMAGE = URL_SERVER + "getUserProfileImage";
    public final static String URL_GET_USER_RATE = URL_SERVER + "getUserRate";
    public final static String URL_GET_USER_BALANCE = URL_SERVER +"getUserBalance";
    public final static String URL_ADD_DRIVER = URL_SERVER +"addDriver";
    public final static String URL_ADD_PAYMENT = URL_SERVER +"addPayment";
    public final static String URL_UPDATE_USER_PASSWORD = URL_SERVER +"updatePassword";
    public final static String URL_REQUEST_DRIVER = URL_SERVER +"requestDriver";

    public final static String URL_GET_USER_CARS = URL_SERVER +"getMyCars";
    public final static String URL_CAR_EXIST = URL_SERVER + "carExist";
    public final static String URL_CANCEL_CAR = URL_SERVER + "cancelCar";
    public final static String URL_ADD_PROCESS = URL_SERVER + "addProcess";

    public final static String URL_GET_MY_SHIPMENT = URL_SERVER + "getMyShipment";
    public final static String URL_CANCEL_SHIPMENT = URL_SERVER + "cancelShipment";
    public final static String URL_GET_MY_TRIP = URL_SERVER + "getMyTrip";
    public final static String URL_CANCEL_TRIP = URL_SERVER + "cancelTrip";

    /**
     * Requests and accepted items are fetched from separate endpoints, for shipments and for trips
     * alike.
     */
    public final static String URL_GET_MY_SHIPMENT_REQUEST = URL_SERVER + "getMyShipmentRequest";
    public final static String URL_GET_MY_SHIPMENT_ACCEPTED = URL_SERVER + "getMyShipmentAccepted";
    public final static String URL_GET_MY_TRIP_REQUEST = URL_SERVER + "getMyTripRequest";
    public final static String URL_GET_MY_TRIP_ACCEPTED = URL_SERVER + "getMyTripAccepted";

    public final static String URL_GET_USER_UNREAD_NOTIFICATION = URL_SERVER + "getUserUnReadNotification";
    public final static String URL_GET_MY_NOTIFICATIONS = URL_SERVER + "getMyNotifications";
    public final static String URL_PROCESS_HISTORY = URL_SERVER + "ShowUserProcessHistory";
    public final static String URL_SHOW_SINGLE_PROCESS = URL_SERVER + "ShowSingleProcess";
    public final static String URL_REGISTER_DEVICE = URL_SERVER + "registerDevice";
    public final static String URL_UPDATE_PROCESS_AFTER_START = URL_SERVER + "UpdateProcessAfterStart";
    /**
     * The constant name and the path differ: confirming delivery goes to the process
     * update-after-arrival path.
     */
    public final static String URL_CONFIRM_DELIVERY = URL_SERVER + "UpdateProcessAfterArrived";
    /**
     * setNotificationRead and setUserNotificationRead further down are two distinct paths, so keep
     * them apart when wiring read-state calls.
     */
    public final static String URL_SET_NOTIFICATION_READ = URL_SERVER + "setNotificationRead";

    public final static String URL_GET_SINGLE_TRIP = URL_SERVER + "GetSingleTrip";
    public final static String URL_GET_SINGLE_SHIPMENT = URL_SERVER + "GetSingleShipment";
    public final static String URL_INSERT_RATE = URL_SERVER + "insertRate";
    public final static String URL_CANCEL_PROCESS = URL_SERVER + "cancelProcess";
    public final static String URL_GET_USER_ENABLE_AND_VERIFIED = URL_SERVER + "getUserEnableAndVerified";
    public final static String URL_SET_USER_NOTIFICATION_READ = URL_SERVER + "setUserNotificationRead";
}
