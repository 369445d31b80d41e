/*
 * Supplies a fixed list of three sample Keyword topics, built fresh on each call so callers may
 * change it freely.
 */
package com.dorvanor.conference.pic.helpers;

import com.dorvanor.conference.pic.models.Keyword;

import java.util.ArrayList;

public class TestingUtil {

    public static ArrayList<Keyword> getDummyTopics() {
        ArrayList<Keyword> list = new ArrayList<>();
        Keyword topicOne = new Keyword("Architecture");
        Keyword topicTwo = new Keyword("Economics");
        Keyword topicThree = new Keyword("Robotics");
        list.add(topicOne);
        list.add(topicTwo);
        list.add(topicThree);

        return list;
    }

}
