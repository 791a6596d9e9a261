package com.velrotor.reader.ui;

import android.app.Fragment;

/** The account page of the standard authentication provider; purchases are made in the store. */
public class BuyFragment extends Fragment {
}
