package com.galnero.shot.module_friends;

/**
 * A phone contact: its name and its number in international form.
 */
public class PhoneContactsPojo {

    private String name;
    private String number;

    public PhoneContactsPojo(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return "PhoneContactsPojo{name='" + name + "', number='" + number + "'}";
    }
}
