// Stand-in for Confluence's API (com.atlassian.confluence.spaces.actions): only what this plug-in uses.
package com.atlassian.confluence.spaces.actions;

/** An action of a space's administration. */
public abstract class AbstractSpaceAdminAction extends AbstractSpaceAction {
}
