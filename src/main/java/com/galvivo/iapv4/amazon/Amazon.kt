// Stands in for the Amazon Appstore billing market, whose SDK is not part of this build: the market is not available.
package com.galvivo.iapv4.amazon

import com.galvivo.iapv4.BaseMarketAPI

object Amazon : BaseMarketAPI()
