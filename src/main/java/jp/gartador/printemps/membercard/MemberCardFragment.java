/*
 * Inflates the member card layout and fills its ViewPager with a MemberCardAdapter over the
 * members from RootActivityImpl.memberList. onResume refreshes the activity header and shows the
 * footer. refreshCards notifies the adapter only while the view exists, and onDestroyView marks
 * the view as gone by clearing viewPager.
 */
package jp.gartador.printemps.membercard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.gartador.printemps.R;
import jp.gartador.printemps.RootActivityImpl;
import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.common.method.ViewPager;

/**
 * 会員証の画面。会員証ごとに一枚のページを横にめくって表示する（MemberCardAdapter）。
 */
public class MemberCardFragment extends BaseFragment {

	/** 会員証をめくる表示 */
	public ViewPager viewPager;
	public MemberCardAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentTag = "MemberCardFragment";
		View view = inflater.inflate(R.layout.fragment_member_card, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.member_card_pager);
		// The adapter is built from the member list as it is when the view is created.
		adapter = new MemberCardAdapter(getActivity(), RootActivityImpl.memberList.getMembers());
		viewPager.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		RootActivityImpl activity = (RootActivityImpl) getActivity();
		activity.updateHeader();
		activity.setFooterVisible(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The null viewPager is what refreshCards checks. The adapter field itself stays set.
		viewPager = null;
	}

	/** 会員証を作り直す（名前の変更やサーバーからの読み直しの後） */
	public void refreshCards() {
		if (viewPager != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
