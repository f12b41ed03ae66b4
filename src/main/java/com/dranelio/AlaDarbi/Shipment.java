/*
 * Plain data holder for one shipment record, with every field kept as text, including dates and
 * the status number. The ten-argument constructor fills all listing fields, while the
 * four-argument one sets only the id, description, status and origin, leaving the rest null until
 * setters fill them. Most fields are public and also have getters and setters; customer id,
 * notification id and start date are reachable only through their accessors.
 */
package com.dranelio.AlaDarbi;

public class Shipment {
    /**
     * equals is not overridden, so two Shipment objects compare by identity, which is how the
     * adapter's indexOf lookup finds a row's object.
     */
    public String from, To, description, receiveLocation, receiverPhoneNo,  receiverName;
    private String customerID;
    public String creationDate, statusNo;
    public String ShipmentId;
    public String ProcessId;
    private String notificationId;
    private String startDate;
    public Shipment(){

    }

    /**
     * The list adapter splits description on commas into text, papers and passengers parts and
     * parses creationDate with the pattern yyyy-MM-dd HH:mm, so values passed here should keep
     * those formats.
     */
    public Shipment(String Id ,String from, String to, String description, String customerID, String receiveLocation, String receiverPhoneNo, String receiverName, String statusNo, String creationDate) {
        ShipmentId = Id;
        this.from  = from;
        To  = to;
        this.description  = description;
        this.customerID  = customerID;
        this.receiveLocation  = receiveLocation;
        this.receiverPhoneNo  = receiverPhoneNo;
        this.receiverName  = receiverName;
        this.statusNo = statusNo;
        this.creationDate = creationDate;
    }

    /**
     * Leaves destination, customer id, receiver details and creation date null; the adapter shows
     * a null destination as the text null.
     */
    public Shipment(String id,String description ,String statusNo,String from){
        ShipmentId = id;
        this.description = description;
        this.statusNo = statusNo;
        this.from = from;
    }

    public String getShipmentId() {
        return ShipmentId;
    }

    public void setShipmentId(String Id) {
        this.ShipmentId = Id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return To;
    }

    public void setTo(String to) {
        To = to;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public String getReceiveLocation() {
        return receiveLocation;
    }

    public void setReceiveLocation(String receiveLocation) {
        this.receiveLocation = receiveLocation;
    }

    public String getReceiverPhoneNo() {
        return receiverPhoneNo;
    }

    public void setReceiverPhoneNo(String receiverPhoneNo) {
        this.receiverPhoneNo = receiverPhoneNo;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getStatusNo() {
        return statusNo;
    }

    public void setStatusNo(String statusNo) {
        this.statusNo = statusNo;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }


    public String getProcessId() {
        return ProcessId;
    }

    public void setProcessId(String ProcessId) {
        this.ProcessId = ProcessId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
