package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * View rendered as a stack of cards.
 */
public class DeckOfCards extends View {

    protected RectF bounds = new RectF(0, 0, 0, 0),
                    cardRect = new RectF();
    protected Paint paint = new Paint();
    protected int cardColor;

    /**
     * The total number of cards
     */
    protected int cardCount = 3;

    /**
     * The number of cards that are drawn.
     */
    protected int	visibleCards = 3;

    public DeckOfCards(Context context) {
        super(context);
        init();
    }

    public DeckOfCards(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeckOfCards(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        // drawCard sets its own alpha on each pass, replacing the alpha in this colour.
        cardColor = Color.parseColor("#60e1e1e1");
        paint.setAntiAlias(true);
    }

    /**
     * Defines the number of cards that is visible.
     * @param visibleCards
     */
    public void setVisibleCards(int visibleCards) {
        this.visibleCards = visibleCards;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.right = w;
        // Cards extend 40 px below the view, so their lower edge is drawn outside it.
        bounds.bottom = h + 40;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (visibleCards > 0) {
            //We draw the card stack by using different card sizes and positions for each pass.
            int heightIncrement = canvas.getHeight() / (cardCount + 1);

            cardRect.set(bounds);
            // The back card is inset 17 px per card on each side, 51 px for 3 cards. Each
            // following card is 17 px wider on each side, so the front card is inset 17 px.
            cardRect.left = cardCount * 17;
            cardRect.right = cardRect.right - cardRect.left;

            for (int i = cardCount; i > 0; i--) {
                // Cards are drawn back to front so the front card overlaps the others.
                // visibleCards counts from the front: with 1, only the front card is drawn, at the
                // same position.
                if (i <= visibleCards) drawCard(canvas, cardRect);
                if (i - 1 > -1) {
                    cardRect.top += heightIncrement;
                    cardRect.left -= 17;
                    cardRect.right = bounds.right - cardRect.left;
                }
            }
        }
    }

    /**
     * Renders a single card.
     *
     * @param canvas	Canvas the card should be rendered on.
     * @param bounds	Bounds in which the card should be rendered.
     */
    protected void drawCard(Canvas canvas, RectF bounds) {
        paint.setColor(cardColor);
        RectF r = new RectF(bounds);

        // Seven nested outlines, each 1 px further in, with alpha rising from 36 to 216. The last
        // pass is opaque white, because setColor after setAlpha restores full alpha.
        for (int i = 0; i <= 6; i++) {
            r.inset(1, 1);
            paint.setAlpha(36 + (i * 36));
            if (i == 6) paint.setColor(Color.WHITE);
            canvas.drawRoundRect(r, 12, 12, paint);
        }
    }

}
