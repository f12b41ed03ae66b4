/*
 * Carries one trip between server replies and the screens as plain strings, filled through setters
 * after parsing. TripListAdapterClass reads from, to, description, price and start date through
 * the getters to draw each row.
 */
package com.dranelio.AlaDarbi;

/**
 * Plain data holder for a trip, in Shipment's style: every field is a String, including dates,
 * price and status. The public fields are the ones the screens read directly.
 */
public class Trip {
    /**
     * The list adapter appends a currency suffix to Price itself. startDate is passed to
     * ShipmentListAdapterClass.getTime, so it must be in the format that method parses.
     */
    public String from, To, description, startDate, Price, statusNo;
    /**
     * Has a setter but no getter, so readers use the field itself.
     */
    public String ProcessId;
    /**
     * Private, unlike the fields above, and reached only through setTripId and getTripId.
     */
    private String TripId;
    private String customerID;
    private String creationDate;
    /**
     * Driver and car fields are filled only by the trip search.
     */
    private String driverName, driverImageUrl, carName, carModel, carType, plateNumber;

    /**
     * Leaves every field null until a parser calls the setters it needs; any value never set stays
     * null.
     */
    public Trip() {

    }

    public String getTripId() {
        return TripId;
    }

    public void setTripId(String tripId) {
        TripId = tripId;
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

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getStatusNo() {
        return statusNo;
    }

    public void setStatusNo(String statusNo) {
        this.statusNo = statusNo;
    }

    public void setProcessId(String ProcessId) {
        this.ProcessId = ProcessId;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setDriverImageUrl(String driverImageUrl) {
        this.driverImageUrl = driverImageUrl;
    }

    public String getCarName() {
        return carName;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }
}
