/*
 * Shows a contacts access screen with cancel, confirm and privacy policy buttons. Cancel simply
 * goes back; privacy opens PrivacyActivity for a result, and that result is only logged. A save
 * callback, which goes back by default, can be replaced through setSaveBehaviour.
 */
package com.ixvelix.bday.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.PrivacyActivity;
import com.ixvelix.bday.interfaces.ICallback;

public class ContactsAccessFragment extends DispatcherFragment {

  private TextView _btnCancel;
  /**
   * Default save action goes back to the previous screen; setSaveBehaviour can replace it.
   */
  private ICallback _saveBehaviour = new ICallback() {
    @Override
    public void call() {
      getActivity().onBackPressed();
    }
  };
  /**
   * Always reports true.
   */
  public Boolean getResult() {
    return true;
  }
  private static final String FRAGMENT_FIRST_LAUNCH = "first_launch";

  /**
   * Creates the fragment with no arguments set.
   */
  public static ContactsAccessFragment newInstance() {
    ContactsAccessFragment fragment = new ContactsAccessFragment();
    Bundle args = new Bundle();
    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.v("APP", "111");
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.layout_screen_contacts_access, container, false);
    _btnCancel = (TextView) view.findViewById(R.id.btn_cancel);
    _btnConfirm = (TextView) view.findViewById(R.id.btn_confirm);
    _btnPrivacy = (TextView) view.findViewById(R.id.btn_privacy_policy);
    _btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
       getActivity().onBackPressed();
      }
    });
    _btnPrivacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), PrivacyActivity.class);
        // The result comes back with request code 7777 to onActivityResult.
        startActivityForResult(intent, 7777);
      }
    });

    return view;
  }

  private TextView _btnConfirm;
  private TextView _btnPrivacy;


  @Override
  public void onDetach() {
    super.onDetach();
  }

  public void setSaveBehaviour(ICallback saveBehaviour) {
    _saveBehaviour = saveBehaviour;
  }
}
