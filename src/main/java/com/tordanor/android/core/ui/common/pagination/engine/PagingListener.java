/*
 * Supplies the pagination engine with one RxJava Observable per page, selected by offset.
 */
package com.tordanor.android.core.ui.common.pagination.engine;

import rx.Observable;

/**
 * Maps a page offset to the Observable of that page.
 */
public interface PagingListener<T> {

    Observable<T> onNextPage(int offset);
}
