/*
 * Adds only one static string constant to BaseFragment.
 */
package com.drarobex.main.fragment;

import unnamed.StringDecoder;

public class CircleAPPFragment extends BaseFragment {
    public static final String cacheKey = StringDecoder.decode("", "");
}
