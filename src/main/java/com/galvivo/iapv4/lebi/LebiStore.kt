// Stands in for the Lebi billing market, whose SDK is not part of this build: the market is not available.
package com.galvivo.iapv4.lebi

import com.galvivo.iapv4.BaseMarketAPI

object LebiStore : BaseMarketAPI()
