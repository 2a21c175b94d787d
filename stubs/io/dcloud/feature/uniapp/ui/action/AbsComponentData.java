// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: a
// component's data from the page; the plug-ins only pass it on.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
