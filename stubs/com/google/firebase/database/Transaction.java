// Stand-in for Firebase Realtime Database's Transaction (firebase-database is not served here); see
// DatabaseReference.runTransaction.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}
