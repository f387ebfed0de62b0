/*
 * Hook the list adapters call after filling each row view, for custom styling.
 */
package com.elrafen.ondeck.rest;

import android.view.ViewGroup;

public interface DataRowHighlighter<T extends DataRow> {
  void highlightRow(int index, T row, ViewGroup viewGroup);
}
