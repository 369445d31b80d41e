// Stand-in for Firebase Realtime Database's MutableData (firebase-database is not served here): the value a
// transaction reads and replaces.
package com.google.firebase.database;

public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
