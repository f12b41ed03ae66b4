package com.dranelio.AlaDarbi;

/**
 * Plain data holder of one of the user's cars; every field is a String, as the server sends them.
 * carType holds the text shown in the list, statusNo is the car's isVerified ("0" new, "1" verified).
 */
public class Car {
    private String CarId, carName, carModel, carType, plateNumber, statusNo;

    public Car(String Id, String carName, String carModel, String carType, String plateNumber, String statusNo) {
        CarId = Id;
        this.carName = carName;
        this.carModel = carModel;
        this.carType = carType;
        this.plateNumber = plateNumber;
        this.statusNo = statusNo;
    }

    public String getCarId() {
        return CarId;
    }

    public String getCarName() {
        return carName;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarType() {
        return carType;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getStatusNo() {
        return statusNo;
    }
}
