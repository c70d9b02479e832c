/*
 * Sorts the shops from the arguments by a comma-separated list of shop codes saved under the
 * subclass's key. It then shows them in a RecyclerView driven by an ItemTouchHelper. The subclass
 * supplies the key and an adapter, and the adapter must also implement ItemTouchAdapter. Drags
 * start only when a row calls onStartDrag, and keepOrder writes the current codes back under the
 * same key.
 */
package jp.gartador.printemps.membercard;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.gartador.printemps.common.fragment.BaseFragment;
import jp.gartador.printemps.data.ShopItem;
import jp.gartador.printemps.listener.DragStartListener;
import jp.gartador.printemps.preference.AppPreferences;

/**
 * 店舗の編集一覧の画面の共通部（引数 "SHOPS": サーバーから読んだ店舗）。
 * 店舗は保存した並び順で表示し、ハンドルのドラッグで並べ替えた順を保存する。
 */
public abstract class EditListPanel<T extends ShopItem> extends BaseFragment implements DragStartListener {

	private ItemTouchHelper touchHelper = null;

	/** 並び順を保存するキー */
	protected abstract String getOrderKey();

	/** 一覧のアダプター（ItemTouchAdapter でもある） */
	protected abstract RecyclerView.Adapter createAdapter(List<T> shops);

	@Override
	@SuppressWarnings("unchecked")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Expects an ArrayList under "SHOPS". If it is missing, shops is null and the sort below
		// throws.
		ArrayList<T> shops = (ArrayList<T>) getArguments().getSerializable("SHOPS");
		// With nothing saved, "".split(",") gives [""], so no code matches and every shop gets the
		// same rank. Because Collections.sort is stable, the server order is then kept.
		final List<String> order = Arrays.asList(AppPreferences.getInstance(getActivity()).getString(getOrderKey()).split(","));
		Collections.sort(shops, new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				return rank(order, a) - rank(order, b);
			}
		});
		RecyclerView list = new RecyclerView(getActivity());
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		RecyclerView.Adapter adapter = createAdapter(shops);
		list.setAdapter(adapter);
		// The adapter must implement ItemTouchAdapter, or this cast throws ClassCastException.
		touchHelper = new ItemTouchHelper(new ItemTouchCallback((ItemTouchAdapter) adapter));
		touchHelper.attachToRecyclerView(list);
		return list;
	}

	/** 保存した並び順での位置（順にない店舗は後ろ） */
	private static int rank(List<String> order, ShopItem shop) {
		// With a saved order of "B,A", shop A ranks 1, B ranks 0, and an unlisted C ranks 2, which
		// gives B, A, C.
		int index = order.indexOf(shop.getShopCode());
		return index < 0 ? order.size() : index;
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		// touchHelper is set only in onCreateView, so this works only after the view has been
		// created.
		touchHelper.startDrag(viewHolder);
	}

	/** 店舗の並び順を保存する */
	protected void keepOrder(List<T> shops) {
		List<String> codes = new ArrayList<String>();
		for (T shop : shops) {
			codes.add(shop.getShopCode());
		}
		// Joined with commas to match the split in onCreateView.
		AppPreferences.getInstance(getActivity()).putString(getOrderKey(), TextUtils.join(",", codes));
	}
}
