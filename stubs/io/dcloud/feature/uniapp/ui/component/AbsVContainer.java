// Stand-in for the uni-app runtime (io.dcloud.feature.uniapp), which no registry serves: the parent
// container of a component; the plug-ins only pass it on.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
