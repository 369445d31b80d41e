/*
 * Shows a fixed sample list of users sorted by first name next to a second list that acts as an
 * A–Z index strip. After sorting, a map from each letter to the position of its first user is
 * built; letters with no user keep a null value. That map goes to the strip's adapter, and the
 * strip also gets the user list's layout manager. Touching the strip turns the touch height into
 * an item of the strip and scrolls the user list to the stored position for it.
 */
package com.dorvanor.conference.pic.fragments.networking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.TestNetworkingUserAdapter;
import com.dorvanor.conference.pic.adapters.recycleradapters.TestScrollAdapter;
import com.dorvanor.conference.pic.models.IndexScrollerModel;
import com.dorvanor.conference.pic.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class TestNetworkingFragment extends Fragment {

    private RecyclerView recyclerViewUserList;
    private RecyclerView recyclerViewTest;
    private ArrayList<User> userList;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Layout manager of the user list, not the strip; index touches scroll through this one.
     */
    private LinearLayoutManager linearLayoutManagerTwo;
    private TestNetworkingUserAdapter testNetworkingUserAdapter;
    /**
     * Letter → index of the first user in the sorted list with that initial, or null when no user
     * starts with it.
     */
    private HashMap<String, Integer> testScrollHashMap;
    private TestScrollAdapter testScrollAdapter;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TestNetworkingFragment() {
    }

    public static TestNetworkingFragment newInstance(){
        TestNetworkingFragment fragment = new TestNetworkingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_test_networking, container, false);
        // Sample names repeat some letters (three "A") and skip others (C, F, I…), so some map
        // entries stay null.
        userList = new ArrayList<>();
        userList.add(new User("A"));
        userList.add(new User("B"));
        userList.add(new User("V"));
        userList.add(new User("D"));
        userList.add(new User("E"));
        userList.add(new User("G"));
        userList.add(new User("H"));
        userList.add(new User("Q"));
        userList.add(new User("A"));
        userList.add(new User("O"));
        userList.add(new User("P"));
        userList.add(new User("Q"));
        userList.add(new User("R"));
        userList.add(new User("S"));
        userList.add(new User("V"));
        userList.add(new User("X"));
        userList.add(new User("H"));
        userList.add(new User("M"));
        userList.add(new User("N"));
        userList.add(new User("A"));

        // Must run before setHashMapValue, because the stored indexes are positions in the sorted
        // list.
        sortAlphabetically();

        testScrollHashMap = new HashMap<>();
        // Fills all 26 keys with null first, so letters without users still appear in the map.
        generateHashMap();
        setHashMapValue();

        testScrollAdapter = new TestScrollAdapter(getContext(), testScrollHashMap);

        testNetworkingUserAdapter = new TestNetworkingUserAdapter(getContext(), userList);

        recyclerViewTest = (RecyclerView) view.findViewById(R.id.recycler_test);
        recyclerViewUserList = (RecyclerView) view.findViewById(R.id.recycler_user_list);
        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManagerTwo = new LinearLayoutManager(getContext());
        recyclerViewUserList.setLayoutManager(linearLayoutManagerTwo);
        recyclerViewUserList.setAdapter(testNetworkingUserAdapter);

        // The strip's adapter is given the user list's layout manager, not its own.
        testScrollAdapter.setReferenceManager(linearLayoutManagerTwo);
        recyclerViewTest.setLayoutManager(linearLayoutManager);

        recyclerViewTest.setAdapter(testScrollAdapter);

        // Returns true for every event, which consumes the touch, so the strip does not scroll by
        // itself; only ACTION_DOWN jumps the user list, and ACTION_MOVE only logs.
        recyclerViewTest.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN: {
                        Log.e("TAG", "Action Down");
                        getPositionToScrollTo(v.getHeight(), event.getY());
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        Log.e("TAG", "Action is moving");
                        Log.e("TAG", "Y is: " + event.getY());
                    }
                }
                return true;
            }
        });
        return view;
    }

    RecyclerView.SmoothScroller smoothScroller;

    /**
     * Maps the touch Y to a strip item: with height 1000, Y 250 and 26 items, proportion 0.25
     * gives 6.5, truncated to 6. The clamp keeps touches above or below the view inside
     * 0..count−1, e.g. Y 1000 gives 26 and becomes 25.
     */
    private void getPositionToScrollTo(int recyclerViewHeight, float touchPositionFromTop){
        float proportion = touchPositionFromTop / recyclerViewHeight;
        Log.e("TAG", "Proportion is: " + proportion);
        int recyclerViewItemCount = recyclerViewTest.getAdapter().getItemCount();
        Log.e("TAG", "Item  Count is: " + recyclerViewItemCount);
        int targetPos = (int) ((float) proportion * recyclerViewItemCount);
        Log.e("TAG", "Nearest Item Position Is: " + targetPos);
        targetPos = Math.max(0, targetPos);
        targetPos = Math.min(recyclerViewTest.getAdapter().getItemCount() - 1, targetPos);
        Log.e("TAG", "Target Position is: " + targetPos);
        Integer position = ((IndexScrollerModel)testScrollAdapter.getData().get(targetPos)).getPos();
        // A null position means that letter has no user, so the user list is left where it is.
        if (position!=null) {
            // Offset 0 puts the first user of that letter at the top of the list.
            linearLayoutManagerTwo.scrollToPositionWithOffset(position, 0);
        }
    }


    /**
     * Keeps only the first index per letter: with the sorted sample (A,A,A,B,D,…) "A" gets 0 and
     * "B" gets 3, while later "A" users are skipped because the key is no longer null. Empty names
     * are skipped.
     */
    private void setHashMapValue(){
        for (int i=0; i<userList.size(); i++){
            if (userList.get(i).getFirstName().length() > 0){
                String firstLetter = userList.get(i).getFirstName().toUpperCase().substring(0,1);
                if (testScrollHashMap.get(firstLetter) == null){
                    testScrollHashMap.put(firstLetter, i);
                }
            }
        }
    }

    private void generateHashMap(){
        testScrollHashMap.put("A", null);
        testScrollHashMap.put("B", null);
        testScrollHashMap.put("C", null);
        testScrollHashMap.put("D", null);
        testScrollHashMap.put("E", null);
        testScrollHashMap.put("F", null);
        testScrollHashMap.put("G", null);
        testScrollHashMap.put("H", null);
        testScrollHashMap.put("I", null);
        testScrollHashMap.put("J", null);
        testScrollHashMap.put("K", null);
        testScrollHashMap.put("L", null);
        testScrollHashMap.put("M", null);
        testScrollHashMap.put("N", null);
        testScrollHashMap.put("O", null);
        testScrollHashMap.put("P", null);
        testScrollHashMap.put("Q", null);
        testScrollHashMap.put("R", null);
        testScrollHashMap.put("S", null);
        testScrollHashMap.put("T", null);
        testScrollHashMap.put("U", null);
        testScrollHashMap.put("V", null);
        testScrollHashMap.put("W", null);
        testScrollHashMap.put("X", null);
        testScrollHashMap.put("Y", null);
        testScrollHashMap.put("Z", null);
    }




    /**
     * Case-sensitive String order by first name; null users or names compare as equal, so their
     * place relative to others is not defined by name.
     */
    private void sortAlphabetically() {
        try {
            Collections.sort(userList,
                    new Comparator<User>() {
                        @Override
                        public int compare(User userOne, User userTwo) {
                            if (userOne != null && userTwo != null) {
                                if (userOne.getFirstName() != null && userTwo.getFirstName() != null) {
                                    return userOne.getFirstName().compareTo(userTwo.getFirstName());

                                } else {
                                    return 0;
                                }
                            } else {
                                return 0;
                            }
                        }
                    }
            );
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }


}
