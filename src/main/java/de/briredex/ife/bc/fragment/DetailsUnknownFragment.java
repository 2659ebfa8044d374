/*
 * Details fragment that adds nothing to BaseFragment's behavior.
 */
package de.briredex.ife.bc.fragment;

public final class DetailsUnknownFragment extends BaseFragment {
	
}
