// Stands in for the Huawei AppGallery billing market, whose SDK is not part of this build: the market is not available.
package com.galvivo.iapv4.huawei

import com.galvivo.iapv4.BaseMarketAPI

object Huawei : BaseMarketAPI()
