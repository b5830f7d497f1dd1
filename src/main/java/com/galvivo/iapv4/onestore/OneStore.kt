// Stands in for the ONE store billing market, whose SDK is not part of this build: the market is not available.
package com.galvivo.iapv4.onestore

import com.galvivo.iapv4.BaseMarketAPI

object OneStore : BaseMarketAPI()
