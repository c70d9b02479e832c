/*
 * Shows a pager whose adapter wraps the bike list owned by bikeShopManager. It registers itself
 * there so that a refreshed list can redraw it through updateBikes, and unregisters on destroy
 * only if it is still the registered one. Picking a photo stores the chosen content URI in
 * preferences, keyed by the bike id, and redraws the pages.
 */
package jp.gartador.printemps.fragment.mybike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.ViewPager;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * マイバイクの画面。ログインした会員のバイクを一台一ページのカード（MyBikeAdapter）で横にめくって見せる。
 */
public class MyBikeFragment extends BaseFragment {

	private static final int REQUEST_PICK_IMAGE = 1;

	RootActivityImpl activity;
	MyBikeAdapter adapter;
	String pickBikeId = "";		// 写真を選んでいるバイク

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "MyBikeFragment";
		activity = (RootActivityImpl) getActivity();
		// Registered here so BikeShopManager can refresh this screen instead of opening a new one.
		activity.bikeShopManager.myCarFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewPager pager = new ViewPager(getActivity());
		// Passes the manager's bikes list, which the manager clears and refills on each list
		// reply.
		adapter = new MyBikeAdapter(getActivity(), activity.bikeShopManager.bikes);
		pager.setAdapter(adapter);
		return pager;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.updateHeader();
		activity.setFooterVisible(true);
	}

	@Override
	public void onDestroy() {
		// A newer MyBikeFragment may already have replaced this one; the check keeps that newer
		// registration.
		if (activity.bikeShopManager.myCarFragment == this) {
			activity.bikeShopManager.myCarFragment = null;
		}
		super.onDestroy();
	}

	/** 一覧が新しくなったのでページを作り直す */
	public void updateBikes() {
		adapter.notifyDataSetChanged();
	}

	/** カードの × の確認で「はい」: そのバイクを一覧から外す */
	public void registerMyCar(String id) {
		adapter.deleteBike(id);
	}

	/** バイクの写真をAndroidに選んでもらう（結果は onActivityResult） */
	public void pickBikeImage(String bikeId) {
		// Kept in a field because the picker result arrives later without the bike id.
		pickBikeId = bikeId;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns a result other than RESULT_OK and changes nothing.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
			AppPreferences.getInstance(getContext()).setBikeImageUrl(pickBikeId, data.getData().toString());
			adapter.notifyDataSetChanged();
		}
	}
}
