/*
 * The contract between a row layout and ViewFormatParser: the text and image views that the parser
 * fills.
 */
package com.elrafen.ondeck.widget;

/**
 * A row root whose TUTextView and TUImageView descendants ViewFormatParser fills from a result
 * row. Both arrays keep one order from call to call, because the parser caches the parsed
 * formats by position.
 */
public interface FormattedLayout {
	public TUTextView[] getFormattedViews();
	public TUImageView[] getImageViews();
}
