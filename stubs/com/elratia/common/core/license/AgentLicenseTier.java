// Stand-in for com.elratia.common.core.license.AgentLicenseTier (the maker's licence library, served by no registry).
package com.elratia.common.core.license;

public enum AgentLicenseTier {
    SYSTEM_COUNT_TIER
}
