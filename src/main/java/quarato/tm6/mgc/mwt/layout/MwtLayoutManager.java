/*
 * Contract a container uses to delegate child placement: add and remove calls report membership
 * changes, the size queries report dimensions, and layoutContainer sets the children's bounds.
 */
package quarato.tm6.mgc.mwt.layout;

import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.MwtContainer;
import quarato.tm6.mgc.mwt.tools.MwtDimension;

public interface MwtLayoutManager
{

	void addComponent(MwtComponent c);

	void addComponent(MwtComponent c, int constraits);

	void removeComponent(MwtComponent c);

	void removeAll();


	MwtDimension minimumLayoutSize(MwtContainer target);

	MwtDimension maximumLayoutSize(MwtContainer target);

	MwtDimension preferredLayoutSize(MwtContainer target);

	void invalidateLayout(MwtContainer target);

	void layoutContainer(MwtContainer target);

}
