/*
 * Plain holder for one server notification, filled field by field from the JSON that the
 * notification list parses. Every value, ids and the date included, is kept as the server's
 * string.
 */
package com.dranelio.AlaDarbi;

class Notification {

    private String ID;
    private String TripID;
    private String ShipmentID;
    /**
     * Whether the trip, shipment or process id is read depends on ClickAction when the row is
     * tapped.
     */
    private String ProcessID;
    private String message;
    private String CustomerID;
    private String creationDate;
    /**
     * Names the screen a tap opens. NotificationListActivity compares it against fixed strings
     * such as "ProcessActivity" and does nothing for values it does not know.
     */
    private String ClickAction;

    public Notification() {
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getTripID() {
        return TripID;
    }

    public void setTripID(String tripID) {
        TripID = tripID;
    }

    public String getShipmentID() {
        return ShipmentID;
    }

    public void setShipmentID(String shipmentID) {
        ShipmentID = shipmentID;
    }

    public String getProcessID() {
        return ProcessID;
    }

    public void setProcessID(String processID) {
        ProcessID = processID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCustomerID() {
        return CustomerID;
    }

    public void setCustomerID(String customerID) {
        CustomerID = customerID;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getClickAction() {
        return ClickAction;
    }

    public void setClickAction(String clickAction) {
        ClickAction = clickAction;
    }
}
